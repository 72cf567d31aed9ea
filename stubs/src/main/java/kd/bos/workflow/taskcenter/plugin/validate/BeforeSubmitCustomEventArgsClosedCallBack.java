// Stand-in for the Kingdee platform's BeforeSubmitCustomEventArgsClosedCallBack: a plug-in tells the task center,
// after its own dialog closed, whether to submit the workflow task now.
package kd.bos.workflow.taskcenter.plugin.validate;

import kd.bos.form.events.CustomEventArgs;

public class BeforeSubmitCustomEventArgsClosedCallBack extends CustomEventArgs {

    private static final long serialVersionUID = 1L;

    private boolean doSubmitTask;

    public BeforeSubmitCustomEventArgsClosedCallBack(Object source, String key, String eventName, String eventArgs) {
        super(source, key, eventName, eventArgs);
    }

    public boolean isDoSubmitTask() {
        return doSubmitTask;
    }

    public void setDoSubmitTask(boolean doSubmitTask) {
        this.doSubmitTask = doSubmitTask;
    }
}
