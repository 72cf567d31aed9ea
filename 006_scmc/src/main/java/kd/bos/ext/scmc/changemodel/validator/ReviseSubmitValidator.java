/*
 * Rejects a revise-submit for any bill whose change status, looked up per bill by entity key and
 * primary key, is not B1. Each failing bill gets its own error message, and the other bills pass.
 */
package kd.bos.ext.scmc.changemodel.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.scmc.changemodel.helper.ChangeLogHelper;

/**
 * @description 更正提交校验：单据需已进行更正保存（变更状态为B1）
 */
public class ReviseSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            String status = ChangeLogHelper.getChangeStatus(getEntityKey(), dataEntity.getBillPkId());
            // A null status also fails, because the constant is on the left of equals.
            if (!"B1".equals(status)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("单据未进行“更正保存”，不允许进行“更正提交”。",
                        "ReviseSubmitValidator_0", "bos-ext-scmc", new Object[0]));
            }
        }
    }
}
