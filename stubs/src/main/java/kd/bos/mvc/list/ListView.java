// Stand-in for the Kingdee platform's ListView: a FormView with the rows the user selected (setSelectedRows: the host's).
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {

    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListView(FormShowParameter formShowParameter) {
        super(formShowParameter);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }

    /** The bill the list shows (its show parameter's). */
    @Override
    public String getBillFormId() {
        FormShowParameter parameter = getFormShowParameter();
        return parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : null;
    }

    private int refreshed;

    @Override
    public void refreshWithSelected() {
        refreshed++;
    }

    /** How many times a plug-in refreshed the list. */
    public int getRefreshed() {
        return refreshed;
    }
}
