// Stand-in for the Kingdee platform's ConditionValidator: refuses each data entity that does not meet the
// condition of its validation, with the validation's message.
package kd.bos.service.operation.validate;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.Validation;
import kd.bos.orm.query.QFilter;

public class ConditionValidator extends AbstractValidator {

    private Validation validation;

    public void setValidation(Validation validation) {
        this.validation = validation;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(
                    dataEntity.getDataEntity().getDataEntityType().getName()), validation.getCondition());
            builder.buildFilter();
            QFilter filter = builder.getQFilter();
            if (filter != null && !filter.test(dataEntity.getDataEntity())) {
                addErrorMessage(dataEntity, validation.getMessage());
            }
        }
    }
}
