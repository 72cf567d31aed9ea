// Stand-in for the Kingdee platform's DataEntityType (clr): the entity type of a Java class, by its simple name;
// the serializers make objects of the class.
package kd.bos.dataentity.metadata.clr;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityType implements IDataEntityType {

    private final Class<?> objectClass;

    private DataEntityType(Class<?> objectClass) {
        this.objectClass = objectClass;
    }

    public static DataEntityType getDataEntityType(Class<?> objectClass) {
        return new DataEntityType(objectClass);
    }

    @Override
    public String getName() {
        return objectClass.getSimpleName();
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection();
    }

    public Class<?> getObjectClass() {
        return objectClass;
    }
}
