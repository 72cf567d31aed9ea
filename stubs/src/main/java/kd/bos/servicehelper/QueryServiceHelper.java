// Stand-in for the Kingdee platform's QueryServiceHelper: flat rows of the in-memory store, keyed by the
// selected field names (or their "as" aliases); a reference field gives the referenced object's id.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static boolean exists(String entityName, Object pk) {
        return exists(entityName, new QFilter("id", "=", pk).toArray());
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !DataStore.select(entityName, filters).isEmpty();
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject obj : DataStore.select(entityName, filters)) {
            DynamicObject row = new DynamicObject(rowType);
            for (String field : selectFields.split(",")) {
                String[] nameAndAlias = field.trim().split("(?i)\\s+as\\s+");
                Object value = obj.get(nameAndAlias[0].trim());
                if (value instanceof DynamicObject) {
                    value = ((DynamicObject) value).getPkValue();
                }
                row.set(nameAndAlias[nameAndAlias.length - 1].trim(), value);
            }
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
