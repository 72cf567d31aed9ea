/*
 * Checks that the voucher preview on two saved bills calls the voucher service registered under
 * the name BuildVoucherService and turns its text answer into a failed result that carries that
 * text. The nested service always gives the same message, so the test can follow that answer into
 * the result.
 */
package kd.bos.ext.fi.ai.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.DapTestHost;
import kd.bos.servicehelper.DispatchServiceHelper;

class PreviewVoucherServiceTest {

    /** The voucher service of the ai cloud: the bills have their vouchers already. */
    public static class VoucherService {
        /**
         * Ignores its arguments and always returns the same message, so the test reads the
         * arguments from the recorded call instead.
         */
        public String buildVoucher(String billType, Set<Long> billIds, String param) {
            return "单据在所有委托核算账簿下都已生成凭证。";
        }
    }

    @Test
    void thePreviewAsksTheVoucherServiceAndAnswersItsMessage() throws Exception {
        DapTestHost.reset();
        long first = DapTestHost.saveBill("AR-001");
        long second = DapTestHost.saveBill("AR-002");
        // The preview service looks up this registration name; each call through it is recorded
        // and read back below.
        DispatchServiceHelper.registerService("fi", "ai", "BuildVoucherService", new VoucherService());
        OperateOption option = OperateOption.create();
        option.setVariableValue("previewpageid", "page-1");
        option.setVariableValue("tempId", "7");

        OperationResult result = DapTestHost.service(new PreviewVoucherService(), "previewvoucher", option)
                .excute(new Object[] {first, second});

        DispatchServiceHelper.ServiceCall call = DispatchServiceHelper.getCalls().get(0);
        // The second argument holds the bill ids as a set, so two distinct ids give size 2.
        assertEquals(2, ((Set<?>) call.params[1]).size());
        // The third argument is JSON: previewpageid keeps its own key, while the option's tempId
        // arrives under the key tempInfo.
        assertEquals("page-1", JSON.parseObject((String) call.params[2]).get("previewpageid"));
        assertEquals("7", JSON.parseObject((String) call.params[2]).get("tempInfo"));
        // A text answer from the service marks the run as failed, with that text as its message.
        assertFalse(result.isSuccess());
        assertEquals("单据在所有委托核算账簿下都已生成凭证。", result.getMessage());
    }
}
