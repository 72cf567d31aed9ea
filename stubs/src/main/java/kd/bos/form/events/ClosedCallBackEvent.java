// Stand-in for the Kingdee platform's ClosedCallBackEvent: a form opened with a CloseCallBack closed.
package kd.bos.form.events;

import java.util.EventObject;

public class ClosedCallBackEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String actionId;

    private final Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    /** The view of the form that opened the closed one: the event's source, as the host raises it. */
    public kd.bos.form.IFormView getView() {
        return (kd.bos.form.IFormView) getSource();
    }

    public Object getReturnData() {
        return returnData;
    }
}
