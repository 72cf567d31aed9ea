// Stand-in for the Kingdee platform's PackageDataEvent: a grid cell's value packed for the client: the column
// (source), the row's data and index, and the value to send (its format value, which a listener may change).
package kd.bos.form.control.events;

import java.util.EventObject;

public class PackageDataEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Object rowData;

    private final int rowIndex;

    private Object formatValue;

    public PackageDataEvent(Object source, Object rowData, int rowIndex, Object formatValue) {
        super(source);
        this.rowData = rowData;
        this.rowIndex = rowIndex;
        this.formatValue = formatValue;
    }

    public Object getRowData() {
        return rowData;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getFormatValue() {
        return formatValue;
    }
}
