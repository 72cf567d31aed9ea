/*
 * Checks that the reversal validator refuses bills that have no subledger entry. Two saved bills,
 * of which only one is tracked to entry 9001, are wrapped as extended entities with indexes 0 and
 * 1. They are validated through a ValidationService that holds only this validator, and the single
 * error names the untracked bill.
 */
package kd.bos.ext.fi.ai.v2.fah.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.ext.fi.ai.DapTestHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.service.operation.validate.ValidationService;

class ReverseGLAndAcctJEValidatorTest {

    @Test
    void billsWithoutEntriesAreRefused() {
        DapTestHost.reset();
        long posted = DapTestHost.saveBill("AR-001");
        long notPosted = DapTestHost.saveBill("AR-002");
        DapTestHost.track(posted, 9001L);
        ExtendedDataEntity[] bills = {
                new ExtendedDataEntity(BusinessDataServiceHelper.loadSingle(posted, DapTestHost.BILL), 0, 0),
                new ExtendedDataEntity(BusinessDataServiceHelper.loadSingle(notPosted, DapTestHost.BILL), 1, 0)};
        ValidationService service = new ValidationService();
        service.getValidators().add(new ReverseGLAndAcctJEValidator());

        List<OperateErrorInfo> errors = service.validate(new ValidateContext(
                EntityMetadataCache.getDataEntityType(DapTestHost.BILL), "reverse", OperateOption.create(), bills))
                .getAllErrorInfo();

        assertEquals(1, errors.size());
        // The error carries the bill's primary key, which identifies the untracked bill.
        assertEquals(notPosted, errors.get(0).getPkValue());
        assertEquals("尚未生成子分类账。", errors.get(0).getMessage());
    }
}
