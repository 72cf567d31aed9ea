// Stand-in for the Kingdee platform's BeforeInitFilterConditionArgs: the filter columns and field keys the code
// rule editor is about to offer; a plug-in may replace them.
package kd.bos.coderule.ext;

import java.util.List;
import java.util.Map;

public class BeforeInitFilterConditionArgs {

    private List<Map<String, Object>> filterColumns;

    private List<?> fieldKeys;

    public BeforeInitFilterConditionArgs(List<Map<String, Object>> filterColumns, List<?> fieldKeys) {
        this.filterColumns = filterColumns;
        this.fieldKeys = fieldKeys;
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }

    public List<?> getFieldKeys() {
        return fieldKeys;
    }

    public void setFieldKeys(List<?> fieldKeys) {
        this.fieldKeys = fieldKeys;
    }
}
