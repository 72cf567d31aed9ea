// Stand-in for the Kingdee platform's business database: one in-memory store of DynamicObjects by entity,
// behind BusinessDataServiceHelper, QueryServiceHelper and SaveServiceHelper. Not a platform class.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    private static final Map<String, Map<String, DynamicObject>> TABLES = new ConcurrentHashMap<>();

    private static final AtomicLong IDS = new AtomicLong(100000000L);

    private DataStore() {
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** Saves copies of the objects; an object with no id or id 0 gets a new id. */
    public static DynamicObject[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            Object pk = obj.getPkValue();
            if (pk == null || "0".equals(pk.toString())) {
                obj.set("id", newId());
            }
            Map<String, DynamicObject> table = table(obj.getDataEntityType().getName());
            synchronized (table) {
                table.put(obj.getPkValue().toString(), copy(obj));
            }
        }
        return objs;
    }

    /** Copies of the stored objects of the entity that match all the filters. */
    public static List<DynamicObject> select(String entityName, QFilter[] filters) {
        Map<String, DynamicObject> table = table(entityName);
        List<DynamicObject> result = new ArrayList<>();
        synchronized (table) {
            for (DynamicObject obj : table.values()) {
                if (QFilter.test(filters, obj)) {
                    result.add(copy(obj));
                }
            }
        }
        return result;
    }

    /** Empties the store: the host starts again. */
    public static void clear() {
        TABLES.clear();
    }

    private static Map<String, DynamicObject> table(String entityName) {
        return TABLES.computeIfAbsent(entityName, k -> new LinkedHashMap<>());
    }

    private static DynamicObject copy(DynamicObject obj) {
        DynamicObject copy = new DynamicObject(obj.getDataEntityType());
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object value = e.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection rowsCopy = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                for (DynamicObject row : rows) {
                    rowsCopy.add(copy(row));
                }
                value = rowsCopy;
            }
            copy.getValues().put(e.getKey(), value);
        }
        return copy;
    }
}
