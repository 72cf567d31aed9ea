/*
 * Serializable result of one check item: a pass flag and messages, plus optionally a form and a
 * serialized filter that open the failing records. GlClosePeriodUtil fills the two view fields
 * only when a failure has records to show.
 */
package kd.bos.ext.fi.fcm;

import java.io.Serializable;
import java.util.List;

/**
 * 检查项插件的执行结果
 */
public class CheckResult implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 是否通过 */
    private boolean isSuccess;
    /** 结果信息 */
    private List<String> messages;
    /** 在线查看的表单 */
    private String onlineViewId;
    /** 在线查看的过滤条件（序列化的QFilter） */
    private String onlineQueryParams;

    /**
     * Named getIsSuccess rather than isSuccess, so bean tools see a property named isSuccess.
     */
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
