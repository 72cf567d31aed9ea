// Stand-in for the Kingdee platform's BeforeF7ViewDetailEvent: a base data field is about to show the record it holds.
package kd.bos.form.field.events;

import java.util.EventObject;

public class BeforeF7ViewDetailEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final int rowIndex;

    private final Object pkId;

    private boolean cancel;

    public BeforeF7ViewDetailEvent(Object source, int rowIndex, Object pkId) {
        super(source);
        this.rowIndex = rowIndex;
        this.pkId = pkId;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
