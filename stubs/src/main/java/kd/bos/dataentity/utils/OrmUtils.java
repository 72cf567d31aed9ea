// Stand-in for the Kingdee platform's OrmUtils: deep copies of data entities.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class OrmUtils {

    /** A deep copy of the object and its entry rows; clearPrimaryKeyValue: the copies have no ids. */
    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
            Object value = source.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rowsCopy = copy.getDynamicObjectCollection(property.getName());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rowsCopy.add((DynamicObject) clone(row, onlyDbProperty, clearPrimaryKeyValue));
                }
            } else if (value != null && !(clearPrimaryKeyValue && "id".equals(property.getName()))) {
                copy.set(property.getName(), value);
            }
        }
        return copy;
    }

    /** The entity type of a Java class (its objects made by the serializers). */
    public static IDataEntityType getDataEntityType(Class<?> type) {
        return DataEntityType.getDataEntityType(type);
    }
}
