// Stand-in for the Kingdee platform's FilterField: a field of an entity a filter may use, as a filter column
// (fieldName, entityId of the base data it refers to, entryEntity it is on, compareTypes it offers).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;

public class FilterField {

    private final IDataEntityProperty property;

    private final String entryEntity;

    public FilterField(IDataEntityProperty property, String entryEntity) {
        this.property = property;
        this.entryEntity = entryEntity;
    }

    public Map<String, Object> createFilterColumn() {
        Map<String, Object> column = new LinkedHashMap<>();
        boolean basedata = property instanceof BasedataProp;
        column.put("fieldName", basedata ? property.getName() + ".number" : property.getName());
        column.put("entityId", basedata ? ((BasedataProp) property).getBaseEntityId() : null);
        column.put("entryEntity", entryEntity);
        List<CompareTypeDto> compareTypes = new ArrayList<>();
        compareTypes.add(CompareTypeEnum.EQUAL.toDto());
        compareTypes.add(CompareTypeEnum.NOTEQUAL.toDto());
        if (Boolean.class == property.getPropertyType() || boolean.class == property.getPropertyType()) {
            compareTypes.add(CompareTypeEnum.CHECKBOXEQUAL.toDto());
        } else {
            compareTypes.add(CompareTypeEnum.ISNULL.toDto());
            compareTypes.add(CompareTypeEnum.ISNOTNULL.toDto());
        }
        column.put("compareTypes", compareTypes);
        return column;
    }
}
