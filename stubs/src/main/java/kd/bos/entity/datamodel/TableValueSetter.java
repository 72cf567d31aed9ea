// Stand-in for the Kingdee platform's TableValueSetter: the values of entry rows to create, by field and row.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TableValueSetter {

    private final Set<String> fields = new LinkedHashSet<>();

    private final List<Map<String, Object>> rows = new ArrayList<>();

    public void set(String field, Object value, int rowIndex) {
        fields.add(field);
        while (rows.size() <= rowIndex) {
            rows.add(new HashMap<>());
        }
        rows.get(rowIndex).put(field, value);
    }

    public Object get(String field, int rowIndex) {
        return rows.get(rowIndex).get(field);
    }

    public Set<String> getFields() {
        return fields;
    }

    /** The number of rows. */
    public int getCount() {
        return rows.size();
    }
}
