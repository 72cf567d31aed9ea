// Stand-in for the Kingdee platform's ORM: queries on the in-memory store as DataSets (columns by the
// selected fields or their aliases) and back as flat DynamicObjects.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.query.QFilter;

/**
 * Answers queries from DataStore: each select item's last word names its column, referenced
 * objects become their ids, and toPlainDynamicObjectCollection copies rows into objects whose
 * properties are the column names.
 */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** The matching objects' values of the selected fields ("field", "field alias" or "field as alias"). */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        // algoKey is ignored in this stub.
        String[] selects = selectFields.split(",");
        Field[] fields = new Field[selects.length];
        String[] paths = new String[selects.length];
        for (int i = 0; i < selects.length; i++) {
            String[] parts = selects[i].trim().split("(?i)\\s+(as\\s+)?");
            paths[i] = parts[0];
            fields[i] = new Field(parts[parts.length - 1], DataType.AnyType);
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject obj : DataStore.select(entityName, filters)) {
            Object[] values = new Object[paths.length];
            for (int i = 0; i < paths.length; i++) {
                Object value = obj.get(paths[i]);
                values[i] = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            }
            rows.add(values);
        }
        return new DataSet(new RowMeta(fields), rows);
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectType type = new DynamicObjectType("plain");
        for (Field field : dataSet.getRowMeta().getFields()) {
            type.addProperty(new DynamicSimpleProperty(field.getName(), Object.class, null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Row row : dataSet) {
            DynamicObject obj = new DynamicObject(type);
            for (Field field : dataSet.getRowMeta().getFields()) {
                obj.set(field.getName(), row.get(field.getName()));
            }
            rows.add(obj);
        }
        return rows;
    }
}
