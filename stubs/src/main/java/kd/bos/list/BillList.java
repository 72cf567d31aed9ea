// Stand-in for the Kingdee platform's BillList: the list control of a list form, with the rows selected in it
// (setSelectedRows: the host's).
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {

    private ListSelectedRowCollection selectedRows;

    public BillList(String key) {
        super(key);
    }

    private String entityId;

    private kd.bos.orm.query.QFilter filter;

    private int refreshes;

    private final java.util.List<java.util.function.Consumer<kd.bos.list.events.ListRowSelectAllEvent>> selectAllListeners = new java.util.ArrayList<>();

    /** The entity the list shows (setEntityId: the host's). */
    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public kd.bos.entity.MainEntityType getEntityType() {
        return kd.bos.entity.EntityMetadataCache.getDataEntityType(entityId);
    }

    /** The list's model: the entity it shows. */
    public IListModel getListModel() {
        return () -> entityId;
    }

    /** The key of the list's grid on the client. */
    public String getListGridViewKey() {
        return getKey() + "_grid";
    }

    public void addListRowSelectAllListeners(java.util.function.Consumer<kd.bos.list.events.ListRowSelectAllEvent> listener) {
        selectAllListeners.add(listener);
    }

    public void setFilter(kd.bos.orm.query.QFilter filter) {
        this.filter = filter;
    }

    public kd.bos.orm.query.QFilter getFilter() {
        return filter;
    }

    /**
     * This stub only counts the call; the platform's list control reloads its rows.
     */
    public void refreshData() {
        refreshes++;
    }

    public void refresh() {
        refreshes++;
    }

    /** How many times the list was asked to reload its rows. */
    public int getRefreshes() {
        return refreshes;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }
}
