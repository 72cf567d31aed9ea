// Stand-in for the Kingdee platform's EntryFieldAp: the design metadata of a column (a field) of an entry grid.
package kd.bos.metadata.form.control;

import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.form.ControlAp;

public class EntryFieldAp extends ControlAp<FieldEdit> {

    /** The column's field control in the entry given. */
    public FieldEdit buildRuntimeControl(String entryKey) {
        FieldEdit edit = new FieldEdit(getKey());
        edit.setEntryKey(entryKey);
        return edit;
    }
}
