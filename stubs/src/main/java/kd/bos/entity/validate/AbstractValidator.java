// Stand-in for the Kingdee platform's AbstractValidator: the host hands it the operation's data entities,
// operation key and option, calls validate(), and reads the messages it added (getValidateResult).
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * Subclasses implement validate and report through addErrorMessage, addWarningMessage or
 * addMessage, each wrapping the message, the entity's bill id and level in an OperateErrorInfo
 * appended to the ValidateResult from getValidateResult; initialize has an empty body.
 */
public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;

    protected ValidateContext validateContext;

    protected String entityKey;

    private String operateKey;

    private OperateOption option;

    private final ValidateResult validateResult = new ValidateResult();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public void setValidateContext(ValidateContext validateContext) {
        this.validateContext = validateContext;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    protected void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Warning);
    }

    /** Called by the host before validate, once the validator has its context, option and data entities. */
    public void initialize() {
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String title, String message, ErrorLevel level) {
        OperateErrorInfo errorInfo = new OperateErrorInfo(dataEntity.getBillPkId(), message, level);
        errorInfo.setTitle(title);
        validateResult.addErrorInfo(errorInfo);
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        validateResult.addErrorInfo(new OperateErrorInfo(dataEntity.getBillPkId(), message, level));
    }
}
