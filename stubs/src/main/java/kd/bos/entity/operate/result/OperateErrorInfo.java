// Stand-in for the Kingdee platform's OperateErrorInfo: an error (or warning) of an operation about one data entity.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo extends OperateInfo implements IOperateInfo {

    private Object pkValue;

    private String message;

    private ErrorLevel level;

    private String title;

    public OperateErrorInfo() {
    }

    private String errorCode;

    /** An operation's message with its error code; its title and text are set after. */
    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue) {
        this.errorCode = errorCode;
        this.level = level;
        this.pkValue = pkValue;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public OperateErrorInfo(Object pkValue, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.message = message;
        this.level = level;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    /** The level by its name, as some callers give it. */
    public void setErrorLevel(String levelName) {
        this.level = ErrorLevel.valueOf(levelName);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
