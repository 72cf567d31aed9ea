/*
 * Collects the outcome of each executed check item and derives one overall decision from them.
 * Each CheckResultWrapper pairs a CheckItemDetail with an ExecuteStatus, an optional error
 * message, a trace id, a link id and bill filters. isFinalApproval scans the list and refuses
 * approval only when an item whose suggest type equals CheckItemDetail.SUGGEST_TYPE_ERR ended in
 * FAIL or ERROR. The filters and the decision are excluded from fastjson and Jackson output, so a
 * serialized result carries only the per-item data and the decision must be recomputed on the
 * receiving side.
 */
package kd.bos.ext.fi.fcm;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.beans.Transient;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import kd.bos.ext.fi.fcm.mservice.CheckItemDetail;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;

import org.apache.commons.lang3.StringUtils;

public class CheckExecutionResult implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * One check item's outcome; the no-argument constructor leaves every field null.
     */
    public static class CheckResultWrapper implements Serializable {
        private static final long serialVersionUID = 1L;

        /** 检查项 */
        private CheckItemDetail checkItem;
        /** 门户排查的链接 */
        private String onlineViewId;
        /** 脚本编辑的排查过滤条件 */
        @JSONField(serialize = false)
        @JsonIgnore
        private QFilter[] billFilters;
        /** 检查项执行状态 */
        private ExecuteStatus executeStatus;
        /** 检查异常的错误信息 */
        private String errMsg;
        /** 检查项执行codeTraceId，执行码标识，用于快速追踪 */
        private String executionTraceId;

        public CheckResultWrapper() {
        }

        @Transient
        @JsonIgnore
        @Deprecated
        public final boolean isOnlineViewExternal() {
            return kd.bos.dataentity.utils.StringUtils.isNotEmpty(getOnlineViewId())
                    && (getOnlineViewId().startsWith("https://") || getOnlineViewId().startsWith("http://"));
        }

        /**
         * Leaves errMsg, onlineViewId, billFilters and executionTraceId null.
         */
        public CheckResultWrapper(CheckItemDetail checkItem, ExecuteStatus executeStatus) {
            this.checkItem = checkItem;
            this.executeStatus = executeStatus;
        }

        /**
         * Stores msg as errMsg whatever the status is, so a PASS wrapper can still carry a
         * message.
         */
        public CheckResultWrapper(CheckItemDetail checkItem, ExecuteStatus executeStatus, String msg) {
            this(checkItem, executeStatus);
            this.errMsg = msg;
        }

        /**
         * Shortcut for a wrapper whose status is ERROR with the given message.
         */
        public static CheckResultWrapper error(CheckItemDetail checkItem, String errMsg) {
            CheckResultWrapper wrapper = new CheckResultWrapper(checkItem, ExecuteStatus.ERROR);
            wrapper.errMsg = errMsg;
            return wrapper;
        }

        public CheckItemDetail getCheckItem() {
            return checkItem;
        }

        public void setCheckItem(CheckItemDetail checkItem) {
            this.checkItem = checkItem;
        }

        public ExecuteStatus getExecuteStatus() {
            return executeStatus;
        }

        public void setExecuteStatus(ExecuteStatus executeStatus) {
            this.executeStatus = executeStatus;
        }

        public QFilter[] getBillFilters() {
            return billFilters;
        }

        public void setBillFilters(QFilter[] billFilters) {
            this.billFilters = billFilters;
        }

        public String getOnlineViewId() {
            return onlineViewId;
        }

        public void setOnlineViewId(String onlineViewId) {
            this.onlineViewId = onlineViewId;
        }

        @Override
        public String toString() {
            // Arrays.toString prints "null" when no filters were set, so toString is safe before
            // setBillFilters is called.
            return "CheckResultWrapper{" +
                    "checkItem=" + checkItem +
                    ", onlineViewId='" + onlineViewId + '\'' +
                    ", billFilters=" + Arrays.toString(billFilters) +
                    ", executeStatus=" + executeStatus +
                    ", errMsg='" + errMsg + '\'' +
                    ", executionTraceId='" + executionTraceId + '\'' +
                    '}';
        }

        public String getErrMsg() {
            return errMsg;
        }

        public void setErrMsg(String errMsg) {
            this.errMsg = errMsg;
        }

        public String getExecutionTraceId() {
            return executionTraceId;
        }

        public void setExecutionTraceId(String executionTraceId) {
            this.executionTraceId = executionTraceId;
        }
    }
    /** 检查项执行结果明细 */
    List<CheckResultWrapper> itemCheckResultList;

    public CheckExecutionResult() {
    }

    public CheckExecutionResult(List<CheckResultWrapper> itemCheckResultList) {
        this.itemCheckResultList = itemCheckResultList;
    }

    /**
     * Excluded from bean and JSON serialization because it is computed from the list on every
     * call.
     */
    @Transient
    @JSONField(serialize = false)
    @JsonIgnore
    public boolean isFinalApproval() {
        // 无结果，或没有错误级检查项执行失败/异常时，同意关闭
        return CollectionUtils.isEmpty(itemCheckResultList) || itemCheckResultList.stream().noneMatch(
                x -> CheckItemDetail.SUGGEST_TYPE_ERR.equals(x.getCheckItem().getSuggestType()) &&
                        (ExecuteStatus.ERROR == x.executeStatus || ExecuteStatus.FAIL == x.executeStatus));
    }

    public List<CheckResultWrapper> getItemCheckResultList() {
        return itemCheckResultList;
    }

    public void setItemCheckResultList(List<CheckResultWrapper> itemCheckResultList) {
        this.itemCheckResultList = itemCheckResultList;
    }

    @Override
    public String toString() {
        // Calls isFinalApproval, so it has the same non-null check item requirement; a null list
        // prints "details: null".
        return String.format("final decision: %s, details: %s", isFinalApproval(), StringUtils.join(itemCheckResultList));
    }
}
