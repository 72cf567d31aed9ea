/*
 * Runs the voucher-generation service over one numbered and one unnumbered bill. A validator class
 * named in the ai_sysparam row with key generatevouchervalidatorplugin can drop bills before the
 * voucher service is called. Without it both ids reach the voucher service, which throws, and the
 * test checks how that failure shows up in the result, the build report table and the progress
 * cache entry named by GenerateProcessKey.
 */
package kd.bos.service.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.fi.ai.DapTestHost;
import kd.bos.ext.fi.ai.dap.cache.CacheHelper;
import kd.bos.ext.fi.ai.dap.cache.CacheModule;
import kd.bos.ext.fi.ai.operation.BuildVoucherService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The base of the voucher services, through BuildVoucherService: its validator setting and its failures. */
class DapEntityOperateServiceTest {

    /** A validator a customer sets up: bills with no number are refused. */
    public static class NumberValidator extends AbstractValidator {
        @Override
        public void validate() {
            for (ExtendedDataEntity bill : getDataEntities()) {
                // Only the bill saved with an empty number fails this check.
                if (bill.getDataEntity().getString("billno").isEmpty()) {
                    addErrorMessage(bill, "no number");
                }
            }
        }
    }

    /** The voucher service of the ai cloud, out of order or answering no error. */
    public static class VoucherService {
        public String buildVoucher(String billType, Set<Long> billIds, String param) {
            // More than one id throws, so the call fails unless the validator has removed a bill;
            // with one id it returns an empty string.
            if (billIds.size() > 1) {
                throw new IllegalStateException("voucher service down");
            }
            return "";
        }
    }

    private long numbered;

    private long unnumbered;

    @BeforeEach
    void host() {
        DapTestHost.reset();
        numbered = DapTestHost.saveBill("AR-001");
        unnumbered = DapTestHost.saveBill("");
        DispatchServiceHelper.registerService("fi", "ai", "BuildVoucherService", new VoucherService());
    }

    private OperationResult build() throws Exception {
        OperateOption option = OperateOption.create();
        // The cache key under which progress is read back in the failure test.
        option.setVariableValue("GenerateProcessKey", "gp-3");
        return DapTestHost.service(new BuildVoucherService(), "generatevoucher", option)
                .excute(new Object[] {numbered, unnumbered});
    }

    @Test
    void theValidatorSetInTheParametersRefusesItsBills() throws Exception {
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("ai_sysparam");
        param.set("key", "generatevouchervalidatorplugin");
        param.set("value", NumberValidator.class.getName());
        SaveServiceHelper.save(new DynamicObject[] {param});

        OperationResult result = build();

        assertEquals("no number", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals(unnumbered, result.getAllErrorOrValidateInfo().get(0).getPkValue());
        // params[1] is the billIds argument: only the numbered bill got past the validator.
        assertEquals(Collections.singleton(numbered), DispatchServiceHelper.getCalls().get(0).params[1]);
    }

    @Test
    void aFailureIsReportedAndTheProgressEnds() throws Exception {
        OperationResult result = build();

        assertFalse(result.isSuccess());
        assertEquals("voucher service down", result.getMessage());
        assertEquals(Collections.emptyList(), result.getSuccessPkIds());
        // The build report row for the source bill type carries the exception message.
        DynamicObject report = QueryServiceHelper.queryOne("ai_buildreport", "sourcebill,errorresult",
                new QFilter("sourcebill", "=", DapTestHost.BILL).toArray());
        assertEquals("voucher service down", report.getString("errorresult"));
        Map<?, ?> progress = JSON.parseObject(CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess)
                .get("gp-3"));
        // Progress is set to 100 despite the failure, with a message that voucher generation
        // failed and the report should be checked.
        assertEquals(100, progress.get("currProgress"));
        assertEquals("凭证生成异常，请查看生成报告。", progress.get("currProgress_error"));
    }
}
