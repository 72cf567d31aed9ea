// Stand-in for the Kingdee platform's EntityTypeUtil: the fields of an entity type that filters may use.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.filter.FilterField;

public class EntityTypeUtil {

    /** The fields of the main entity (the stand-in's types have the header fields only); the id is left out. */
    public List<FilterField> getFilterFields(boolean withBasedataSubFields, MainEntityType entityType, boolean onlyMainEntity) {
        List<FilterField> fields = new ArrayList<>();
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (!"id".equals(property.getName()) && !(property instanceof DynamicCollectionProperty)) {
                fields.add(new FilterField(property, entityType.getName()));
            }
        }
        return fields;
    }
}
