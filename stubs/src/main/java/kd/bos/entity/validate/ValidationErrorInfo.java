// Stand-in for the Kingdee platform's ValidationErrorInfo: a validation message about one bill (or a row of it).
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {

    public ValidationErrorInfo(String entityKey, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
                               String title, String message, ErrorLevel level) {
        super(pkValue, message, level);
        setTitle(title);
    }
}
