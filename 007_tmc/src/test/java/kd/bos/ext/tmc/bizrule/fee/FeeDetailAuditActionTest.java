package kd.bos.ext.tmc.bizrule.fee;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.ext.tmc.bizrule.BizRuleHost;
import kd.bos.servicehelper.DispatchServiceHelper;

class FeeDetailAuditActionTest {

    /** The fee actions' hooks are empty in this part: the operation runs through the action on two bills and nothing is handed on. */
    static void handsNothingOn(AbstractOpBizRuleAction action, String opKey) {
        BizRuleHost.reset();
        BillEntityType type = BizRuleHost.billType("cfm_loanbill");
        BizRuleHost.Run run = BizRuleHost.run(action, type, opKey, OperateOption.create(),
                BizRuleHost.bill(type, 1L, "LB-1"), BizRuleHost.bill(type, 2L, "LB-2"));
        assertTrue(run.failure == null && run.errors.isEmpty() && DispatchServiceHelper.getCalls().isEmpty());
    }

    @Test
    void theAuditHandsNothingOn() {
        handsNothingOn(new FeeDetailAuditAction(), "audit");
    }
}
