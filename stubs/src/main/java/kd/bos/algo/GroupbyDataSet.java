// Stand-in for the Kingdee platform's GroupbyDataSet: the rows of a DataSet grouped by fields, with sums of fields.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

    private final DataSet source;

    private final String[] groupFields;

    private final List<String> sumFields = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field) {
        sumFields.add(field);
        return this;
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] row : source.rows()) {
            List<Object> key = new ArrayList<>();
            for (String field : groupFields) {
                key.add(row[meta.getFieldIndex(field)]);
            }
            Object[] group = groups.computeIfAbsent(key, k -> {
                Object[] values = Arrays.copyOf(k.toArray(), groupFields.length + sumFields.size());
                Arrays.fill(values, groupFields.length, values.length, BigDecimal.ZERO);
                return values;
            });
            for (int i = 0; i < sumFields.size(); i++) {
                Object value = row[meta.getFieldIndex(sumFields.get(i))];
                if (value != null) {
                    group[groupFields.length + i] = ((BigDecimal) group[groupFields.length + i])
                            .add(new BigDecimal(value.toString()));
                }
            }
        }
        Field[] fields = new Field[groupFields.length + sumFields.size()];
        for (int i = 0; i < groupFields.length; i++) {
            fields[i] = new Field(groupFields[i], DataType.AnyType);
        }
        for (int i = 0; i < sumFields.size(); i++) {
            fields[groupFields.length + i] = new Field(sumFields.get(i), DataType.BigDecimalType);
        }
        return new DataSet(new RowMeta(fields), new ArrayList<>(groups.values()));
    }
}
