// Stand-in for the Kingdee platform's ConfirmCallBackListener: which plug-in hears the answer to a confirmation.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class ConfirmCallBackListener {

    private final String callBackId;

    private final IFormPlugin plugin;

    private IConfirmCallBack confirmCallBack;

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    /** A listener that is not a plug-in (an operation, say). */
    public ConfirmCallBackListener(String callBackId, IConfirmCallBack confirmCallBack) {
        this(callBackId, (IFormPlugin) null);
        this.confirmCallBack = confirmCallBack;
    }

    public IConfirmCallBack getConfirmCallBack() {
        return confirmCallBack;
    }

    public String getCallBackId() {
        return callBackId;
    }
}
