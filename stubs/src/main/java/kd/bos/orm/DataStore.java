// Stand-in for the Kingdee platform's business database: one in-memory store of DynamicObjects by entity,
// behind BusinessDataServiceHelper, QueryServiceHelper and SaveServiceHelper. Not a platform class.
// A referenced object is read as the store holds it now (by its id), where the store holds one.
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

    /** Saves copies of the objects; an object or entry row with no id or id 0 gets a new id. */
    public static DynamicObject[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            newIds(obj);
            Map<String, DynamicObject> table = table(obj.getDataEntityType().getName());
            synchronized (table) {
                String[] entryTable = SQL_ENTRY_TABLES.get(obj.getDataEntityType().getName());
                if (entryTable != null) {
                    SqlTableRows.writeEntries(entryTable[1], obj, entryTable[0]);
                }
                table.put(obj.getPkValue().toString(), copy(obj));
                String sqlTable = SQL_TABLES.get(obj.getDataEntityType().getName());
                if (sqlTable != null) {
                    SqlTableRows.write(sqlTable, obj);
                }
            }
            obj.getDataEntityState().setFromDatabase(true);
        }
        return objs;
    }

    /** Gives the object, and the rows of its entries (at any depth), a new id where they have none or 0. */
    private static void newIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || "0".equals(pk.toString())) {
            obj.set("id", newId());
        }
        for (Object value : obj.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(DataStore::newIds);
            }
        }
    }

    /** Copies of the stored objects of the entity that match all the filters. */
    public static List<DynamicObject> select(String entityName, QFilter[] filters) {
        Map<String, DynamicObject> table = table(entityName);
        List<DynamicObject> result = new ArrayList<>();
        synchronized (table) {
            if (SQL_TABLES.containsKey(entityName)) {
                SqlTableRows.read(SQL_TABLES.get(entityName), entityName, table);
            }
            String[] entryTable = SQL_ENTRY_TABLES.get(entityName);
            for (DynamicObject obj : entryTable == null ? new ArrayList<DynamicObject>() : table.values()) {
                SqlTableRows.readEntries(entryTable[1], obj, entryTable[0]);
            }
            for (DynamicObject obj : table.values()) {
                if (QFilter.test(filters, obj)) {
                    DynamicObject loaded = copy(obj);
                    loaded.getDataEntityState().setFromDatabase(true);
                    result.add(loaded);
                }
            }
        }
        return result;
    }

    /** Deletes the stored objects of the entity that match all the filters; the number deleted. */
    public static int delete(String entityName, QFilter[] filters) {
        Map<String, DynamicObject> table = table(entityName);
        synchronized (table) {
            String sqlTable = SQL_TABLES.get(entityName);
            if (sqlTable != null) {
                SqlTableRows.read(sqlTable, entityName, table);
            }
            int before = table.size();
            table.values().removeIf(obj -> {
                boolean deleted = QFilter.test(filters, obj);
                if (deleted && sqlTable != null) {
                    SqlTableRows.delete(sqlTable, obj.getPkValue());
                }
                return deleted;
            });
            return before - table.size();
        }
    }

    private static final Map<String, String> SQL_TABLES = new ConcurrentHashMap<>();

    /**
     * The host keeps the objects of the entity as rows of a table of the SQL database (DB), which the host created:
     * the ORM calls and the project's SQL then see the same data (see SqlTableRows). clear forgets it.
     */
    public static void useTable(String entityName, String tableName) {
        SQL_TABLES.put(entityName, tableName);
    }

    private static final Map<String, String[]> SQL_ENTRY_TABLES = new ConcurrentHashMap<>();

    /**
     * The host keeps the rows of an entry of the entity as rows of a table of the SQL database, which the host
     * created (fentryid the row's id, fid the object's id, fseq its place, "f" + a property name the others):
     * the project's SQL on the entry table and the ORM calls then see the same values (see SqlTableRows).
     */
    public static void useEntryTable(String entityName, String entryKey, String tableName) {
        SQL_ENTRY_TABLES.put(entityName, new String[]{entryKey, tableName});
    }

    /** Empties the store: the host starts again. */
    public static void clear() {
        TABLES.clear();
        SQL_TABLES.clear();
        SQL_ENTRY_TABLES.clear();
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
            } else if (value instanceof DynamicObject) {
                value = current((DynamicObject) value);
            }
            copy.getValues().put(e.getKey(), value);
        }
        return copy;
    }

    /** A referenced object as the store holds it now (a copy, found by its type and id), or as it is where none. */
    private static DynamicObject current(DynamicObject ref) {
        Map<String, DynamicObject> table = TABLES.get(ref.getDataEntityType().getName());
        Object pk = ref.getPkValue();
        DynamicObject stored = table == null || pk == null ? null : table.get(pk.toString());
        if (stored == null) {
            return ref;
        }
        DynamicObject copy = new DynamicObject(stored.getDataEntityType());
        copy.getValues().putAll(stored.getValues());
        return copy;
    }
}
