// Stand-in for the Kingdee platform's ParameterHelper: the parameters of entities and the items of a fuzzy search.
// The host holds the entities' parameters: setBillParam is the stand-in's setter, no platform call.
package kd.bos.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.BillParam;
import kd.bos.entity.param.FuzzySearch;
import kd.bos.entity.param.ShowColumn;

public class ParameterHelper {

    private static final Map<String, BillParam> BILL_PARAMS = new ConcurrentHashMap<>();

    public static void setBillParam(String entityNumber, BillParam billParam) {
        BILL_PARAMS.put(entityNumber, billParam);
    }

    public static BillParam getBillParam(String entityNumber) {
        return BILL_PARAMS.getOrDefault(entityNumber, new BillParam());
    }

    /** Adds a column to the drop-down list, and the field to the searched ones when search is true. */
    public static void addItem(FuzzySearch setting, String key, String caption, float width, boolean search) {
        addItem(setting, key, caption, width, -1, 0, search);
    }

    /** As addItem, the column put at the index given (-1: last). */
    public static void addItem(FuzzySearch setting, String key, String caption, float width, int index, int sortType,
                               boolean search) {
        ShowColumn column = new ShowColumn(key, caption, width);
        if (index < 0 || index > setting.getComboListFields().size()) {
            setting.getComboListFields().add(column);
        } else {
            setting.getComboListFields().add(index, column);
        }
        if (search && !setting.getSearchFields().contains(key)) {
            setting.getSearchFields().add(key);
        }
    }
}
