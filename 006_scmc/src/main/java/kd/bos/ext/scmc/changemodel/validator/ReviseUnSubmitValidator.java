/*
 * Rejects a revise-undo for any bill whose change status, looked up per bill by entity key and
 * primary key, is not B2. Each failing bill gets its own error message, and the other bills pass.
 */
package kd.bos.ext.scmc.changemodel.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.scmc.changemodel.helper.ChangeLogHelper;

/**
 * @description 更正撤销校验：单据需已进行更正提交（变更状态为B2）
 */
public class ReviseUnSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            String status = ChangeLogHelper.getChangeStatus(getEntityKey(), dataEntity.getBillPkId());
            // A null status also fails, because the constant is on the left of equals.
            if (!"B2".equals(status)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("单据未进行“更正提交”，不允许进行“更正撤销”。",
                        "ReviseUnSubmitValidator_0", "bos-ext-scmc", new Object[0]));
            }
        }
    }
}
