// Stand-in for the Kingdee platform's JoinDataSet: inner join of two DataSets on pairs of equal fields; select picks the fields by name from either side.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class JoinDataSet {

    private final DataSet left;

    private final DataSet right;

    private final List<String[]> conditions = new ArrayList<>();

    private String[] selectFields;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    /** A left join keeps every left row: one with no right match has the right fields empty. */
    private boolean leftJoin;

    JoinDataSet(DataSet left, DataSet right, boolean leftJoin) {
        this(left, right);
        this.leftJoin = leftJoin;
    }

    /** Picks the fields of the left side, then those of the right side. */
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        String[] fields = Arrays.copyOf(leftFields, leftFields.length + rightFields.length);
        System.arraycopy(rightFields, 0, fields, leftFields.length, rightFields.length);
        return select(fields);
    }

    public JoinDataSet on(String leftField, String rightField) {
        conditions.add(new String[]{leftField, rightField});
        return this;
    }

    /**
     * Each name is looked up whole as a field name, left side first. The platform's select accepts
     * "field as alias", but here such a text matches no field, and finish then throws when a row
     * matches.
     */
    public JoinDataSet select(String[] fields) {
        this.selectFields = fields;
        return this;
    }

    public DataSet finish() {
        Set<String> names = new LinkedHashSet<>(Arrays.asList(selectFields));
        Field[] fields = new Field[names.size()];
        int n = 0;
        for (String name : names) {
            fields[n++] = new Field(name, DataType.AnyType);
        }
        List<Object[]> joined = new ArrayList<>();
        for (Object[] l : left.rows()) {
            boolean matched = false;
            for (Object[] r : right.rows()) {
                if (matches(l, r)) {
                    matched = true;
                    Object[] values = new Object[fields.length];
                    for (int i = 0; i < fields.length; i++) {
                        values[i] = value(l, r, fields[i].getName());
                    }
                    joined.add(values);
                }
            }
            if (leftJoin && !matched) {
                Object[] values = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    int index = Arrays.asList(left.getRowMeta().getFieldNames()).indexOf(fields[i].getName());
                    values[i] = index < 0 ? null : l[index];
                }
                joined.add(values);
            }
        }
        return new DataSet(new RowMeta(fields), joined);
    }

    private boolean matches(Object[] l, Object[] r) {
        for (String[] on : conditions) {
            Object a = l[left.getRowMeta().getFieldIndex(on[0])];
            Object b = r[right.getRowMeta().getFieldIndex(on[1])];
            if (a == null || b == null || !a.toString().equals(b.toString())) {
                return false;
            }
        }
        return true;
    }

    private Object value(Object[] l, Object[] r, String name) {
        for (String leftName : left.getRowMeta().getFieldNames()) {
            if (leftName.equalsIgnoreCase(name)) {
                return l[left.getRowMeta().getFieldIndex(name)];
            }
        }
        return r[right.getRowMeta().getFieldIndex(name)];
    }
}
