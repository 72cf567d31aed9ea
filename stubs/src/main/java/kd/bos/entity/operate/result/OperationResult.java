// Stand-in for the Kingdee platform's OperationResult: whether an operation succeeded, the bills it did, its
// message and the errors and validation messages it met.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {

    private String message;

    private boolean showMessage = true;

    private int billCount;

    private List<Object> successPkIds = new ArrayList<>();

    /** An error added here is among the errors and validation messages too, however it is added. */
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<OperateErrorInfo>() {
        @Override
        public boolean add(OperateErrorInfo errorInfo) {
            allErrorOrValidateInfo.add(errorInfo);
            return super.add(errorInfo);
        }

        @Override
        public boolean addAll(java.util.Collection<? extends OperateErrorInfo> errorInfos) {
            allErrorOrValidateInfo.addAll(errorInfos);
            return super.addAll(errorInfos);
        }
    };

    private final List<IOperateInfo> allErrorOrValidateInfo = new ArrayList<>();

    private ValidateResultCollection validateResult = new ValidateResultCollection();

    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    private final java.util.Map<Object, String> billNos = new java.util.HashMap<>();

    /** The bill numbers of the operated bills by id, as the host fills them. */
    public java.util.Map<Object, String> getBillNos() {
        return billNos;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    /** The errors of the operation itself. */
    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    /** The errors and the validation messages, in the order they came. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return allErrorOrValidateInfo;
    }

    public void addErrorInfo(OperateErrorInfo errorInfo) {
        allErrorInfo.add(errorInfo);
    }

    private boolean cancelWriteLog;

    /** Whether the operation log is already written (or not to be written). */
    public boolean isCancelWriteLog() {
        return cancelWriteLog;
    }

    public void setCancelWriteLog(boolean cancelWriteLog) {
        this.cancelWriteLog = cancelWriteLog;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public void setValidateResult(ValidateResultCollection validateResult) {
        this.validateResult = validateResult;
    }

    public void setBillNos(java.util.Map<Object, String> billNos) {
        this.billNos.clear();
        this.billNos.putAll(billNos);
    }

    /** The errors of the operation itself are the ones given. */
    public void setAllErrorInfo(List<OperateErrorInfo> allErrorInfo) {
        allErrorOrValidateInfo.removeAll(this.allErrorInfo);
        this.allErrorInfo.clear();
        for (OperateErrorInfo errorInfo : allErrorInfo) {
            addErrorInfo(errorInfo);
        }
    }

    private java.util.Date startTime;

    private java.util.Date finishedTime;

    public java.util.Date getStartTime() {
        return startTime;
    }

    public void setStartTime(java.util.Date startTime) {
        this.startTime = startTime;
    }

    public java.util.Date getFinishedTime() {
        return finishedTime;
    }

    public void setFinishedTime(java.util.Date finishedTime) {
        this.finishedTime = finishedTime;
    }
}
