// Stand-in for the Kingdee platform's QueryServiceHelper: flat rows of the in-memory store, keyed by the
// selected field names (or their "as" aliases); a reference field gives the referenced object's id.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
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

    /** The flat rows, one for each row of the entry the fields walk through (as queryDataSet). */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    /** The rows of queryDataSet as objects keyed by the field names (or aliases). */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys,
                                                int top) {
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        DataSet dataSet = queryDataSet(QueryServiceHelper.class.getName(), entityName, selectFields, filters, orderBys, top);
        String[] names = dataSet.getRowMeta().getFieldNames();
        for (kd.bos.algo.Row one : dataSet) {
            DynamicObject row = new DynamicObject(rowType);
            for (String name : names) {
                row.set(name, one.get(name));
            }
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The selected fields of the matching objects as a DataSet: an object gives one row for each row of the
     * entry its fields walk through, and of an entry within that row, that the filters hold for (one row with the
     * entry's fields empty when the entry has none), fields named by their aliases ("name alias" or "name as
     * alias"), sorted by orderBys ("field [desc]", ...).
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys, int top) {
        String[] fields = selectFields.split(",");
        Field[] metaFields = new Field[fields.length];
        String[] paths = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            String[] nameAndAlias = fields[i].trim().split("(?i)\\s+(as\\s+)?");
            paths[i] = nameAndAlias[0];
            metaFields[i] = new Field(nameAndAlias[nameAndAlias.length - 1], DataType.AnyType);
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject obj : DataStore.select(entityName, filters)) {
            for (DynamicObject view : views(obj, Arrays.asList(paths))) {
                if (!QFilter.test(filters, view)) {
                    continue;
                }
                Object[] row = new Object[paths.length + 1];
                row[paths.length] = obj;
                for (int i = 0; i < paths.length; i++) {
                    Object value = read(view, paths[i]);
                    row[i] = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
                }
                rows.add(row);
            }
        }
        RowMeta rowMeta = new RowMeta(metaFields);
        if (orderBys != null && !orderBys.trim().isEmpty()) {
            Comparator<Object[]> order = null;
            for (String orderBy : orderBys.split(",")) {
                String[] parts = orderBy.trim().split("\\s+");
                int index = Arrays.asList(rowMeta.getFieldNames()).contains(parts[0]) ? rowMeta.getFieldIndex(parts[0]) : -1;
                // a field not selected is read from the object the row comes from (kept in the row's last place)
                Comparator<Object[]> one = Comparator.comparing(r -> (Comparable) (index >= 0 ? r[index]
                                : normalize(((DynamicObject) r[paths.length]).get(parts[0]))),
                        Comparator.nullsFirst(Comparator.naturalOrder()));
                if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                    one = one.reversed();
                }
                order = order == null ? one : order.thenComparing(one);
            }
            rows.sort(order);
        }
        if (top >= 0 && rows.size() > top) {
            rows = new ArrayList<>(rows.subList(0, top));
        }
        rows.replaceAll(r -> Arrays.copyOf(r, paths.length));
        return new DataSet(rowMeta, rows);
    }

    /**
     * The object once for each row of the entry its paths walk through (and, within a row, of the entry the rest of
     * the paths walk through), that entry holding just the row; once with the entry empty when it has no rows.
     */
    private static List<DynamicObject> views(DynamicObject obj, List<String> paths) {
        String entry = null;
        for (String path : paths) {
            int dot = path.indexOf('.');
            if (dot > 0 && obj.get(path.substring(0, dot)) instanceof DynamicObjectCollection) {
                entry = path.substring(0, dot).toLowerCase();
            }
        }
        if (entry == null) {
            return Arrays.asList(obj);
        }
        List<String> rowPaths = new ArrayList<>();
        for (String path : paths) {
            if (path.toLowerCase().startsWith(entry + ".")) {
                rowPaths.add(path.substring(entry.length() + 1));
            }
        }
        DynamicObjectCollection entryRows = (DynamicObjectCollection) obj.get(entry);
        List<DynamicObject> rowViews = new ArrayList<>();
        for (DynamicObject entryRow : entryRows) {
            rowViews.addAll(views(entryRow, rowPaths));
        }
        List<DynamicObject> views = new ArrayList<>();
        for (DynamicObject rowView : rowViews.isEmpty() ? Arrays.asList((DynamicObject) null) : rowViews) {
            DynamicObject view = new DynamicObject(obj.getDataEntityType());
            view.getValues().putAll(obj.getValues());
            DynamicObjectCollection one = new DynamicObjectCollection(entryRows.getDynamicObjectType(), view);
            if (rowView != null) {
                one.add(rowView);
            }
            view.getValues().put(entry, one);
            views.add(view);
        }
        return views;
    }

    /** The value of a dotted path of a view, through the one row of each entry on the way. */
    private static Object read(DynamicObject view, String path) {
        Object current = view;
        for (String part : path.split("\\.")) {
            if (current instanceof DynamicObjectCollection && ((DynamicObjectCollection) current).size() == 1) {
                current = ((DynamicObjectCollection) current).get(0);
            }
            if (!(current instanceof DynamicObject)) {
                return null;
            }
            current = ((DynamicObject) current).get(part);
        }
        return current;
    }

    public static List<Object> queryPrimaryKeys(String algoKey, String entityName, QFilter[] filters, String orderBys,
                                                int top) {
        return queryPrimaryKeys(entityName, filters, orderBys, top);
    }

    /** The ids of the matching objects, sorted by orderBys (as queryDataSet). */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        List<Object> ids = new ArrayList<>();
        for (kd.bos.algo.Row row : queryDataSet(QueryServiceHelper.class.getName(), entityName, "id", filters, orderBys, top)) {
            ids.add(row.get("id"));
        }
        return ids;
    }

    private static Object normalize(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
