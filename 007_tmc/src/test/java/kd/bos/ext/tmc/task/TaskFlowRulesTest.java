/*
 * Checks two rules of a task flow run through TaskExecuteImplTest.run. First, a bill that a task
 * refuses is dropped from the tasks after it. Second, a reverse flow runs its tasks on the linked
 * bills before the start operation undoes the source bills. A third test shows that a service
 * configured on a task, failing for one bill without a message, marks that bill failed under the
 * exception's class name.
 */
package kd.bos.ext.tmc.task;

import static kd.bos.ext.tmc.task.TaskFlowHost.JOURNAL;
import static kd.bos.ext.tmc.task.TaskFlowHost.PAY;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;

/** The rules the task flows rest on: a bill a task refuses stops there; a reverse flow undoes downstream first. */
class TaskFlowRulesTest {

    @BeforeEach
    void host() {
        TaskFlowHost.reset();
    }

    @Test
    void aBillATaskRefusesGoesNoFurtherAndItsReasonIsLogged() {
        // The PAY audit refuses bill 12, so the journal task is expected to see only journal 31,
        // which is linked to 11.
        TaskFlowHost.operation(PAY, "audit", 12L, "金额超限");
        Map<String, Object> result = TaskExecuteImplTest.run(TaskFlowHost.taskFlow("save", false,
            new String[] {PAY, "audit", ""}, new String[] {JOURNAL, "audit", "across"}));

        assertEquals(Arrays.asList("audit cas_paybill [11, 12]", "audit cas_bankjournal [31]"), TaskFlowHost.calls());
        assertEquals(Arrays.asList("cas_bankjournal B31 1", "cas_paybill B11 1", "cas_paybill B12 0 金额超限"), TaskFlowHost.logs());
        // Task 0 reports 0 because one bill failed, and its exception is "B12:", the reason and a
        // newline. Task 1 runs on the remaining bill and reports 1.
        assertEquals(Arrays.asList("0", "B12:金额超限\n", "1"), Arrays.asList(result.get("result0"), result.get("exception0"), result.get("result1")));
    }

    @Test
    void aReverseFlowUndoesTheDownstreamBillsFirstAndTheStartOperationsRefusalIsShown() {
        // The start operation unaudit refuses bill 11, and its reason is expected as the tip when
        // the progress closes.
        TaskFlowHost.operation(PAY, "unaudit", 11L, "已付款");
        TaskExecuteImplTest.run(TaskFlowHost.taskFlow("unaudit", true, new String[] {JOURNAL, "delete", "across"}));

        // Both journals are deleted first, then unaudit runs on both pay bills, including 11,
        // which it refuses.
        assertEquals(Arrays.asList("delete cas_bankjournal [31, 32]", "unaudit cas_paybill [11, 12]"), TaskFlowHost.calls());
        assertEquals(Collections.singletonList("已付款"), TaskFlowHost.progressClosed(TaskExecuteImplTest.taskId).getNotifications("tip"));
    }

    @Test
    void aServiceAfterTheTaskThatFailsWithoutAMessageFailsTheBill() {
        // The service throws without a message only for bill 12; its method receives the id that
        // ${model.id} resolves to.
        DispatchServiceHelper.registerService("tmc", "fcs", "payService", new Object() {
            public void pay(Object id) {
                if (Long.valueOf(12L).equals(id)) {
                    throw new NullPointerException();
                }
            }
        });
        DynamicObject flow = TaskFlowHost.taskFlow("save", false, new String[] {PAY, "audit", ""});
        // The tag names the cloud, app, service and method, and passes each bill's id as the
        // single parameter.
        flow.getDynamicObjectCollection("taskentry").get(0).set("mserviceconfig_tag",
            "{\"cloud\":\"TMC\",\"appid\":\"fcs\",\"servicename\":\"payService\",\"methodname\":\"pay\",\"params\":[{\"val\":\"${model.id}\"}]}");
        Map<String, Object> result = TaskExecuteImplTest.run(flow);

        // The exception has no message, so the log is expected to carry its class name instead.
        assertEquals(Arrays.asList("cas_paybill B11 1", "cas_paybill B12 0 java.lang.NullPointerException"), TaskFlowHost.logs());
        assertEquals("0", result.get("result0"));
    }
}
