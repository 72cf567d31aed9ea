// Part of the in-memory store (DataStore), not a platform class: the objects of an entity that the host keeps in
// a table of the SQL database (DataStore.useTable), so that the project's SQL and its ORM calls see the same data,
// as on the platform. A column is "f" + a property name (case-insensitive), fid the id; properties with no column
// stay in memory only. Rows the SQL deleted are gone from the store, rows it added or changed show there.
package kd.bos.orm;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;

final class SqlTableRows {

    private static final DBRoute ROUTE = DBRoute.of("sys");

    private SqlTableRows() {
    }

    /** Writes the object as its row (insert or update by fid). */
    static void write(String tableName, DynamicObject obj) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (String column : columns(tableName)) {
            String property = property(obj, column.substring(1));
            if ("fid".equals(column) || property != null) {
                Object value = "fid".equals(column) ? obj.getPkValue() : obj.get(property);
                columns.add(column);
                values.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        DB.execute(ROUTE, "merge into " + tableName + " (" + String.join(",", columns) + ") key(fid) values (" + marks + ")",
                values.toArray());
    }

    /** Writes the rows of the object's entry as the rows of the entry table (a row with no id gets one). */
    static void writeEntries(String tableName, DynamicObject obj, String entryKey) {
        DB.execute(ROUTE, "delete from " + tableName + " where fid = ?", new Object[]{obj.getPkValue()});
        int seq = 0;
        for (DynamicObject row : obj.getDynamicObjectCollection(entryKey)) {
            if (row.getPkValue() == null || "0".equals(row.getPkValue().toString())) {
                row.set("id", DataStore.newId());
            }
            seq++;
            List<String> columns = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            for (String column : columns(tableName)) {
                String property = property(row, column.substring(1));
                Object value = "fentryid".equals(column) ? row.getPkValue() : "fid".equals(column) ? obj.getPkValue()
                        : property != null ? row.get(property) : "fseq".equals(column) ? (Object) seq : null;
                if (value != null || property != null) {
                    columns.add(column);
                    values.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
            }
            StringBuilder marks = new StringBuilder();
            for (int i = 0; i < columns.size(); i++) {
                marks.append(i == 0 ? "?" : ",?");
            }
            DB.execute(ROUTE, "insert into " + tableName + " (" + String.join(",", columns) + ") values (" + marks + ")",
                    values.toArray());
        }
    }

    /** Brings the values of the rows of the object's entry in line with the rows of the entry table, by row id. */
    static void readEntries(String tableName, DynamicObject obj, String entryKey) {
        Map<String, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject row : obj.getDynamicObjectCollection(entryKey)) {
            rows.put(String.valueOf(row.getPkValue()), row);
        }
        DB.query(ROUTE, "select * from " + tableName + " where fid = ?", new Object[]{obj.getPkValue()}, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                DynamicObject row = rows.get(String.valueOf(rs.getObject("fentryid")));
                for (int i = 1; row != null && i <= meta.getColumnCount(); i++) {
                    String column = meta.getColumnLabel(i).toLowerCase();
                    String property = property(row, column.substring(1));
                    if (property != null && !"fentryid".equals(column) && !"fid".equals(column)
                            && !(row.get(property) instanceof DynamicObject)) {
                        row.getValues().put(property, rs.getObject(i));
                    }
                }
            }
            return null;
        });
    }

    static void delete(String tableName, Object pk) {
        DB.execute(ROUTE, "delete from " + tableName + " where fid = ?", new Object[]{pk});
    }

    /** Brings the stored objects of the entity in line with the rows of its table. */
    static void read(String tableName, String entityName, Map<String, DynamicObject> objects) {
        Set<String> ids = new HashSet<>();
        DB.query(ROUTE, "select * from " + tableName, new Object[0], rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                String id = String.valueOf(rs.getObject("fid"));
                ids.add(id);
                DynamicObject obj = objects.get(id);
                if (obj == null) {
                    obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
                    obj.getValues().put("id", rs.getObject("fid"));
                    objects.put(id, obj);
                }
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    String column = meta.getColumnLabel(i).toLowerCase();
                    if (!"fid".equals(column) && column.startsWith("f")) {
                        String property = property(obj, column.substring(1));
                        Object old = property == null ? null : obj.get(property);
                        Object value = rs.getObject(i);
                        if (!(old instanceof DynamicObject && value != null
                                && value.toString().equals(String.valueOf(((DynamicObject) old).getPkValue())))) {
                            obj.getValues().put(property == null ? column.substring(1) : property, value);
                        }
                    }
                }
            }
            return null;
        });
        objects.keySet().retainAll(ids);
    }

    private static List<String> columns(String tableName) {
        return DB.query(ROUTE, "select * from " + tableName + " where 1 = 0", new Object[0], rs -> {
            List<String> columns = new ArrayList<>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                columns.add(rs.getMetaData().getColumnLabel(i).toLowerCase());
            }
            return columns;
        });
    }

    /** The object's property of the name (a lower-case column name: the object keeps its values so); null when none. */
    private static String property(DynamicObject obj, String name) {
        return obj.getValues().containsKey(name) ? name : null;
    }
}
