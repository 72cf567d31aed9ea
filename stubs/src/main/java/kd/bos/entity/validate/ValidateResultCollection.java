// Stand-in for the Kingdee platform's ValidateResultCollection: the messages of an operation's validators,
// and the bills they refused (an error, not a warning).
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResultCollection {

    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    private final List<ValidateResult> validateErrors = new ArrayList<>();

    /** The result of each validator that ran, in order. */
    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    /** Adds a validator's result under its key: its messages count among the errors. */
    public void addValidateError(String validatorKey, ValidateResult result) {
        result.setValidatorKey(validatorKey);
        validateErrors.add(result);
        allErrorInfo.addAll(result.getAllErrorInfo());
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void addErrorInfo(OperateErrorInfo errorInfo) {
        allErrorInfo.add(errorInfo);
    }

    public List<Object> getErrorPkIds() {
        List<Object> pkIds = new ArrayList<>();
        for (OperateErrorInfo errorInfo : allErrorInfo) {
            if (errorInfo.getLevel() != ErrorLevel.Warning && errorInfo.getLevel() != ErrorLevel.Info && errorInfo.getPkValue() != null
                    && !pkIds.contains(errorInfo.getPkValue())) {
                pkIds.add(errorInfo.getPkValue());
            }
        }
        return pkIds;
    }
}
