// Stand-in for the Kingdee platform's EntryGrid: the grid of an entry. It keeps what a plug-in sets on it (cell
// styles, column properties) and its listeners; cellClick and bindData are the host's (the user's click, the
// grid bound to the entry's rows).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.BindingContext;

public class EntryGrid extends kd.bos.form.container.Container {

    private final List<CellClickListener> cellClickListeners = new ArrayList<>();

    private final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();

    private final List<CellStyle> cellStyles = new ArrayList<>();

    private final Map<String, Map<String, Object>> columnProperties = new HashMap<>();

    public EntryGrid(String key) {
        super(key);
    }

    private int[] selectRows = new int[0];

    /** The rows the user selected (selectRows: the host's, the user's selection). */
    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        this.selectRows = rows;
    }

    /** The entry the grid shows (its key). */
    public String getEntryKey() {
        return getKey();
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    private final List<kd.bos.form.control.events.PackageDataListener> packageDataListeners = new ArrayList<>();

    public void addPackageDataListener(kd.bos.form.control.events.PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        dataBindListeners.add(listener);
    }

    public void cellClick(int row, String fieldKey) {
        for (CellClickListener listener : cellClickListeners) {
            listener.cellClick(new CellClickEvent(this, row, fieldKey));
        }
    }

    public void bindData(List<RowDataEntity> rows) {
        for (EntryGridBindDataListener listener : dataBindListeners) {
            listener.entryGridBindData(new EntryGridBindDataEvent(this, rows));
        }
    }

    public void setCellStyle(List<CellStyle> cellStyles) {
        this.cellStyles.addAll(cellStyles);
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }

    public void setColumnProperty(String fieldKey, String property, Object value) {
        columnProperties.computeIfAbsent(fieldKey, k -> new HashMap<>()).put(property, value);
    }

    /** The properties a plug-in set on a column; null when it set none. */
    public Map<String, Object> getColumnProperties(String fieldKey) {
        return columnProperties.get(fieldKey);
    }

    private boolean stopUpdateCell;

    public void setStopUpdateCell(boolean stopUpdateCell) {
        this.stopUpdateCell = stopUpdateCell;
    }

    private BindingContext bindingContext;

    /** The grid is bound again to the data given. */
    public void bindData(BindingContext bindingContext) {
        this.bindingContext = bindingContext;
    }
}
