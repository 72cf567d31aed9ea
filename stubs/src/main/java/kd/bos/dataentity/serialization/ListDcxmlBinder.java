// Stand-in for the Kingdee platform's ListDcxmlBinder: the entity types a serializer may make objects of.
package kd.bos.dataentity.serialization;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;

public class ListDcxmlBinder {

    private final List<IDataEntityType> dataEntityTypes;

    public ListDcxmlBinder(boolean onlyDbProperty, List<IDataEntityType> dataEntityTypes) {
        this.dataEntityTypes = dataEntityTypes;
    }

    public List<IDataEntityType> getDataEntityTypes() {
        return dataEntityTypes;
    }
}
