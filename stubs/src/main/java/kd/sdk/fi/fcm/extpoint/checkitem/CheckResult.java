// Stand-in for the Kingdee platform SDK's CheckResult: what an SDK check item plug-in found.
package kd.sdk.fi.fcm.extpoint.checkitem;

import java.io.Serializable;
import java.util.List;

public class CheckResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean isSuccess;

    private List<String> messages;

    private String onlineViewId;

    private String onlineQueryParams;

    public boolean getIsSuccess() {
        return isSuccess;
    }

    public void setIsSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public List<String> getMessages() {
        return messages;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }

    public String getOnlineViewId() {
        return onlineViewId;
    }

    public void setOnlineViewId(String onlineViewId) {
        this.onlineViewId = onlineViewId;
    }

    public String getOnlineQueryParams() {
        return onlineQueryParams;
    }

    public void setOnlineQueryParams(String onlineQueryParams) {
        this.onlineQueryParams = onlineQueryParams;
    }
}
