/*
 * Checks that the repeat-payment action calls the service registered as
 * tmc/fcs/payAccessRepeatCtrlService for each bill in order. Each call passes the bill, the
 * operation key, and whether the WF variable is true. The nested service records each call, then
 * either throws a preset failure or throws a KDBizException for a payee it has already seen. A
 * business exception must roll the operation back, while any other failure lets it go on.
 */
package kd.bos.ext.tmc.bizrule.fcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.bizrule.BizRuleHost;
import kd.bos.servicehelper.DispatchServiceHelper;

class PayAccessRepeatCtrlActionTest {

    /** The fcs repeat-payment check: a payee paid twice is a repeat payment. */
    public static class RepeatCtrlService {
        /**
         * Each entry reads billno:operationKey:isWorkFlow, in call order.
         */
        final List<String> checked = new ArrayList<>();
        /**
         * Kept across the runs of one test, so a payee paid in an earlier run counts as a repeat
         * later.
         */
        final List<String> paidPayees = new ArrayList<>();
        RuntimeException failure;

        public void checkRepeat(DynamicObject bill, String operationKey, boolean isWorkFlow) {
            checked.add(bill.getString("billno") + ":" + operationKey + ":" + isWorkFlow);
            if (failure != null) {
                throw failure;
            }
            if (paidPayees.contains(bill.getString("payee"))) {
                throw new KDBizException("重复支付：" + bill.getString("billno"));
            }
            paidPayees.add(bill.getString("payee"));
        }
    }

    private BillEntityType type;

    private final RepeatCtrlService service = new RepeatCtrlService();

    @BeforeEach
    void setUp() {
        BizRuleHost.reset();
        type = BizRuleHost.billType("cas_paybill");
        DispatchServiceHelper.registerService("tmc", "fcs", "payAccessRepeatCtrlService", service);
    }

    private DynamicObject payBill(long id, String payee) {
        DynamicObject bill = BizRuleHost.bill(type, id, "FK-" + id);
        bill.set("payee", payee);
        return bill;
    }

    @Test
    void eachBillIsCheckedAndARepeatPaymentRollsTheOperationBack() {
        OperateOption option = OperateOption.create();
        // WF set to true shows up as isWorkFlow true; the second run, without the variable, gets
        // false.
        option.setVariableValue("WF", "true");

        BizRuleHost.Run first = BizRuleHost.run(new PayAccessRepeatCtrlAction(), type, "pay", option, payBill(1L, "ACME"));
        BizRuleHost.Run second = BizRuleHost.run(new PayAccessRepeatCtrlAction(), type, "pay", OperateOption.create(),
                payBill(2L, "Good Co"), payBill(3L, "ACME"));

        assertNull(first.failure);
        assertTrue(second.rolledBack);
        assertEquals("重复支付：FK-3", second.failure.getMessage());
        // FK-3 repeats ACME, already paid by FK-1 in the first run, so its check throws after FK-2
        // has passed.
        assertEquals("[FK-1:pay:true, FK-2:pay:false, FK-3:pay:false]", service.checked.toString());
    }

    @Test
    void aFailureOfTheServiceThatIsNoBusinessErrorLetsThePaymentGoOn() {
        service.failure = new IllegalStateException("fcs is down");

        BizRuleHost.Run run = BizRuleHost.run(new PayAccessRepeatCtrlAction(), type, "pay", OperateOption.create(),
                payBill(1L, "ACME"), payBill(2L, "ACME"));

        assertNull(run.failure);
        // Only one check is made: the first failure ends the checks of the remaining bills, yet no
        // failure reaches the run.
        assertEquals(1, service.checked.size());
    }
}
