// Stand-in for the Kingdee platform's ListShowParameter: the show parameter of a list, with the bill it lists.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;

    private boolean multiSelect;

    private Object[] selectedRows = new Object[0];

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    private final java.util.List<Object> linkQueryPkIds = new java.util.ArrayList<>();

    private boolean showFilter = true;

    private boolean showQuickFilter = true;

    public void addLinkQueryPkId(Object pkId) {
        linkQueryPkIds.add(pkId);
    }

    /** The ids the list shows, as a link query hands them. */
    public void setLinkQueryPkIdCollection(LinkQueryPkIdCollection pkIds) {
        linkQueryPkIds.clear();
        linkQueryPkIds.addAll(pkIds);
    }

    public java.util.List<Object> getLinkQueryPkIds() {
        return linkQueryPkIds;
    }

    public void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }

    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
