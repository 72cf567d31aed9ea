/*
 * Tests BillOpHandle pushing new bills of negative quantity through save, submit and audit, one
 * batch call per operation, each carrying the ischargeagainst option. The result is recorded
 * through a CaLogService. On success, the log maps the audited ids under im_saloutbill#audit and
 * the stored log row gets castatus 2. A failed submit throws a KDBizException, stops before audit,
 * lists the ids that got through under im_saloutbill#error and stores the error message.
 */
package kd.bos.ext.scmc.chargeagainst.handle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.chargeagainst.CaHost;
import kd.bos.ext.scmc.chargeagainst.log.CaLogVo;
import kd.bos.ext.scmc.chargeagainst.service.CaLogService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper.OperateCall;

class BillOpHandleTest {

    private DynamicObject first;

    private DynamicObject second;

    private CaLogService log;

    @BeforeEach
    void twoNewRedBills() {
        CaHost.reset();
        // Negative quantity and amount; the bills are not stored before run, so save is the first
        // call made on them.
        first = CaHost.newBill("im_saloutbill", "CX-SO-1", "-3", "-300");
        second = CaHost.newBill("im_saloutbill", "CX-SO-2", "-1", "-100");
        // Bill id 1 on the log is what savedLog filters on.
        log = new CaLogService(new CaLogVo("im_saloutbill", 1L));
    }

    private void run() {
        // One entity number maps to both bills, so each operation is called once for the pair.
        BillOpHandle.build(log).billOpService(Collections.singletonMap("im_saloutbill", Arrays.asList(first, second)));
    }

    private DynamicObject savedLog() {
        // Loads only castatus and errmsg of the log rows whose billid is 1 and takes the first;
        // with no such row the index fails.
        return BusinessDataServiceHelper.load("im_chargeagainst_log", "castatus,errmsg",
                new QFilter("billid", "=", 1L).toArray())[0];
    }

    @Test
    void theChargeAgainstBillsAreSavedSubmittedAndAuditedAndTheLogSaysSo() {
        run();

        List<OperateCall> calls = OperationServiceHelper.getCalls();
        assertEquals(3, calls.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(Arrays.asList("save", "submit", "audit").get(i), calls.get(i).operationKey);
            assertEquals("im_saloutbill", calls.get(i).entityNumber);
            // Every call carries both ids in the order the list gave them.
            assertEquals(Arrays.asList(first.getPkValue(), second.getPkValue()), Arrays.asList(calls.get(i).ids));
            assertEquals("true", calls.get(i).option.getVariableValue("ischargeagainst"));
        }
        assertEquals(Arrays.asList(first.getPkValue(), second.getPkValue()),
                log.getCaLogVo().getGenerateBillEntry().get("im_saloutbill#audit"));
        // castatus 2 is the stored state after the whole chain succeeded.
        assertEquals("2", savedLog().getString("castatus"));
        // The bill number given by the test survives the save unchanged.
        assertEquals("CX-SO-2", BusinessDataServiceHelper.loadSingle(second.getPkValue(), "im_saloutbill").getString("billno"));
    }

    @Test
    void aFailedSubmitStopsTheChargeAgainstAndIsLogged() {
        // The stub reports failure but lists the first id as succeeded, so the submit only partly
        // succeeds.
        OperationServiceHelper.registerOperation("im_saloutbill", "submit", (ids, bills, option) -> {
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            result.setMessage("可用库存不足");
            result.getSuccessPkIds().add(ids[0]);
            return result;
        });

        assertEquals("提交冲销单据失败：可用库存不足", assertThrows(KDBizException.class, this::run).getMessage());

        // Only save and submit were called; audit never ran after the failure.
        assertEquals(2, OperationServiceHelper.getCalls().size());
        // Only the id the submit reported as succeeded is logged under the #error key.
        assertEquals(Collections.singletonList(first.getPkValue()),
                log.getCaLogVo().getGenerateBillEntry().get("im_saloutbill#error"));
        assertEquals("提交冲销单据im_saloutbill失败：可用库存不足", savedLog().getString("errmsg"));
    }
}
