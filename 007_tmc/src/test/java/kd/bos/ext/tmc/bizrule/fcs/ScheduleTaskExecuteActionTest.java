/*
 * Checks that the schedule-task action, run on a pay of two bills, adds no validator, error or
 * field key, does not fail, and makes no dispatch call.
 */
package kd.bos.ext.tmc.bizrule.fcs;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.BillEntityType;
import kd.bos.ext.tmc.bizrule.BizRuleHost;
import kd.bos.servicehelper.DispatchServiceHelper;

class ScheduleTaskExecuteActionTest {

    @BeforeEach
    void reset() {
        BizRuleHost.reset();
    }

    /** The action only marks the schedule task's operation: it adds no check and calls no service. */
    @Test
    void theScheduledPaymentRunsWithNoCheckOfItsOwn() {
        BillEntityType type = BizRuleHost.billType("cas_paybill");

        BizRuleHost.Run run = BizRuleHost.run(new ScheduleTaskExecuteAction(), type, "pay", OperateOption.create(),
                BizRuleHost.bill(type, 1L, "FK-1"), BizRuleHost.bill(type, 2L, "FK-2"));

        // Three checks in one: the action leaves the run's validators, errors and extra fields all
        // empty.
        assertTrue(run.validators.isEmpty() && run.errors.isEmpty() && run.fieldKeys.isEmpty());
        assertNull(run.failure);
        assertTrue(DispatchServiceHelper.getCalls().isEmpty());
    }
}
