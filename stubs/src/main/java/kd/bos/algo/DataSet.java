// Stand-in for the Kingdee platform's DataSet: rows in memory, read once as a cursor (hasNext/next, iterator);
// copy() gives a fresh cursor over the same rows. The operations the project calls work on the rows in Java.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final RowMeta rowMeta;

    private final List<Object[]> rows;

    private int cursor;

    public DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return new Row(rowMeta, rows.get(cursor++));
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public DataSet copy() {
        return new DataSet(rowMeta, rows);
    }

    public DataSet filter(FilterFunction filter) {
        List<Object[]> kept = new ArrayList<>();
        for (Object[] row : rows) {
            if (filter.test(new Row(rowMeta, row))) {
                kept.add(row);
            }
        }
        return new DataSet(rowMeta, kept);
    }

    /** The rows sorted by the fields ("field [desc]"), nulls first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataSet orderBy(String[] fields) {
        List<Object[]> sorted = new ArrayList<>(rows);
        java.util.Comparator<Object[]> order = null;
        for (String field : fields) {
            String[] parts = field.trim().split("\\s+");
            int index = rowMeta.getFieldIndex(parts[0]);
            java.util.Comparator<Object[]> one = java.util.Comparator.comparing(r -> (Comparable) r[index],
                    java.util.Comparator.nullsFirst(java.util.Comparator.naturalOrder()));
            if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                one = one.reversed();
            }
            order = order == null ? one : order.thenComparing(one);
        }
        if (order != null) {
            sorted.sort(order);
        }
        return new DataSet(rowMeta, sorted);
    }

    public DataSet distinct() {
        Set<List<Object>> seen = new HashSet<>();
        List<Object[]> kept = new ArrayList<>();
        for (Object[] row : rows) {
            if (seen.add(Arrays.asList(row))) {
                kept.add(row);
            }
        }
        return new DataSet(rowMeta, kept);
    }

    /** Adds a column: the value of a field of the row, or a constant (a number or a quoted text). */
    public DataSet addField(String expression, String alias) {
        Field[] fields = Arrays.copyOf(rowMeta.getFields(), rowMeta.getFields().length + 1);
        fields[fields.length - 1] = new Field(alias, DataType.AnyType);
        List<Object[]> added = new ArrayList<>();
        for (Object[] row : rows) {
            Object[] values = Arrays.copyOf(row, row.length + 1);
            values[row.length] = evaluate(new Row(rowMeta, row), expression.trim());
            added.add(values);
        }
        return new DataSet(new RowMeta(fields), added);
    }

    private Object evaluate(Row row, String expression) {
        for (String name : rowMeta.getFieldNames()) {
            if (name.equalsIgnoreCase(expression)) {
                return row.get(name);
            }
        }
        if (expression.startsWith("'") && expression.endsWith("'")) {
            return expression.substring(1, expression.length() - 1);
        }
        return expression.contains(".") ? (Object) new java.math.BigDecimal(expression) : (Object) Long.valueOf(expression);
    }

    /** The number of rows with a value in the field, or of its distinct values. */
    public int count(String field, boolean distinct) {
        int index = rowMeta.getFieldIndex(field);
        Set<Object> values = new HashSet<>();
        int count = 0;
        for (Object[] row : rows) {
            if (row[index] != null) {
                count++;
                values.add(row[index]);
            }
        }
        return distinct ? values.size() : count;
    }

    /** The rows grouped by the values of the fields, groups in the order they first appear. */
    public DataSet[] splitByGroup(String[] groupFields) {
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : rows) {
            List<Object> key = new ArrayList<>();
            for (String field : groupFields) {
                key.add(row[rowMeta.getFieldIndex(field)]);
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        List<DataSet> result = new ArrayList<>();
        for (List<Object[]> group : groups.values()) {
            result.add(new DataSet(rowMeta, group));
        }
        return result.toArray(new DataSet[0]);
    }

    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right, true);
    }

    /** Groups the rows by the fields; the sums asked for are added as fields of the same names (finish). */
    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(this, groupFields);
    }

    /** The rows not read yet, as value arrays (for the stand-in's own operations). */
    List<Object[]> rows() {
        return rows;
    }

    @Override
    public void close() {
        cursor = rows.size();
    }
}
