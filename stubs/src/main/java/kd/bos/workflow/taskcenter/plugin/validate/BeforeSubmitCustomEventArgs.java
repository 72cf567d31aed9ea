// Stand-in for the Kingdee platform's BeforeSubmitCustomEventArgs: the task center is about to submit a workflow
// task; a plug-in may cancel it.
package kd.bos.workflow.taskcenter.plugin.validate;

import kd.bos.form.events.CustomEventArgs;

public class BeforeSubmitCustomEventArgs extends CustomEventArgs {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public BeforeSubmitCustomEventArgs(Object source, String key, String eventName, String eventArgs) {
        super(source, key, eventName, eventArgs);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
