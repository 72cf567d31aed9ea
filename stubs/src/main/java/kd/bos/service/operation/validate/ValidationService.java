// Stand-in for the Kingdee platform's ValidationService: runs the operation's validators on its bills and
// collects their messages.
package kd.bos.service.operation.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResultCollection;

public class ValidationService {

    private final List<AbstractValidator> validators = new ArrayList<>();

    public List<AbstractValidator> getValidators() {
        return validators;
    }

    public ValidateResultCollection validate(ValidateContext validateContext) {
        ValidateResultCollection result = new ValidateResultCollection();
        for (AbstractValidator validator : validators) {
            validator.setValidateContext(validateContext);
            validator.setEntityKey(validateContext.getBillEntityType().getName());
            validator.setOperateKey(validateContext.getOperateKey());
            validator.setOption(validateContext.getOption());
            validator.setDataEntities(validateContext.getDataEntities());
            validator.initialize();
            validator.validate();
            validateContext.getValidateResults().getValidateErrors().add(validator.getValidateResult());
            validator.getValidateResult().getAllErrorInfo().forEach(result::addErrorInfo);
        }
        return result;
    }
}
