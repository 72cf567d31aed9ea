package kd.bos.ext.tmc.bizrule.fee;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.BillEntityType;
import kd.bos.ext.tmc.bizrule.BizRuleHost;
import kd.bos.servicehelper.DispatchServiceHelper;

class FeeDetailSaveActionTest {

    @BeforeEach
    void reset() {
        BizRuleHost.reset();
    }

    /** Its hooks are left empty in this part (invokeBizService has no body): the fee details go nowhere. */
    @Test
    void theBillsFeeDetailsAreHandedOnToNoService() {
        BillEntityType type = BizRuleHost.billType("cfm_loanbill");

        BizRuleHost.Run run = BizRuleHost.run(new FeeDetailSaveAction(), type, "save", OperateOption.create(),
                BizRuleHost.bill(type, 1L, "LB-1"), BizRuleHost.bill(type, 2L, "LB-2"));

        assertNull(run.failure);
        assertTrue(run.errors.isEmpty() && DispatchServiceHelper.getCalls().isEmpty());
    }
}
