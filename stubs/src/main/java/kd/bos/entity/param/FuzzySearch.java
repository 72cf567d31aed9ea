// Stand-in for the Kingdee platform's FuzzySearch: what a base data field shows and searches for a typed text.
package kd.bos.entity.param;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain settings holder: page size starts at 10, default sort is on, and both field lists start
 * empty.
 */
public class FuzzySearch {

    private int pageSize = 10;

    private List<ShowColumn> comboListFields = new ArrayList<>();

    private List<String> searchFields = new ArrayList<>();

    private boolean defaultSort = true;

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public List<ShowColumn> getComboListFields() {
        return comboListFields;
    }

    public void setComboListFields(List<ShowColumn> comboListFields) {
        this.comboListFields = comboListFields;
    }

    public List<String> getSearchFields() {
        return searchFields;
    }

    public void setSearchFields(List<String> searchFields) {
        this.searchFields = searchFields;
    }

    public boolean isDefaultSort() {
        return defaultSort;
    }

    public void setDefaultSort(boolean defaultSort) {
        this.defaultSort = defaultSort;
    }
}
