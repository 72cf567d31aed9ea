// Stand-in for the Kingdee platform's FieldEdit: the control of a field, in the head or in an entry (its entry key).
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private String entryKey;

    public FieldEdit() {
        super(null);
    }

    public FieldEdit(String key) {
        super(key);
    }

    /** Enables or locks the field on a row of its entry (the view keeps it). */
    public void setEnable(String key, boolean enable, int rowIndex) {
        if (getView() != null) {
            getView().setEnable(enable, rowIndex, getKey());
        }
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }
}
