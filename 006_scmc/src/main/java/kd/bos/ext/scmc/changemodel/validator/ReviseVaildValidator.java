/*
 * Accepts a revise-effective only for bills whose change status is B1 or B2. Each other bill,
 * including one with a null status, gets its own message asking for a revise-save first.
 */
package kd.bos.ext.scmc.changemodel.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.scmc.changemodel.helper.ChangeLogHelper;

/**
 * @description 更正生效校验：单据需已进行更正保存或更正提交（变更状态为B1、B2）
 */
public class ReviseVaildValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            String status = ChangeLogHelper.getChangeStatus(getEntityKey(), dataEntity.getBillPkId());
            // Both checks must fail for the error to be added, so either status alone is enough to
            // pass.
            if (!"B1".equals(status) && !"B2".equals(status)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请先进行“更正保存”。",
                        "ReviseVaildValidator_0", "bos-ext-scmc", new Object[0]));
            }
        }
    }
}
