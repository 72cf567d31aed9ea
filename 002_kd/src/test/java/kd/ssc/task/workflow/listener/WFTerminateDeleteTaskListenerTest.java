/*
 * Sends process-termination events to WFTerminateDeleteTaskListener.notify. It then checks which
 * task ids, if any, the listener hands to the ssc task service through DispatchServiceHelper. The
 * setup registers that service and two process definitions: 11 with an SSCApprove element and 12
 * without. It also registers a per-center autodeletetask parameter, the task types and the bill
 * types. Each test saves task_task rows that differ from a deletable one in a single field, and
 * the recorded dispatch calls are the only output checked.
 */
package kd.ssc.task.workflow.listener;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;

class WFTerminateDeleteTaskListenerTest {

    private static final String BILL = "er_dailyreimbursebill";

    /** The ssc/task microservice: deletes the tasks it is given. */
    public static class TaskService {
        /**
         * Returns the ids it receives, so a call succeeds without touching any data.
         */
        public Long[] deleteTaskAfterProcessAbandon(List<Long> taskIds) {
            return taskIds.toArray(new Long[0]);
        }
    }

    private DynamicObject normalType;
    private DynamicObject qualityType;
    private DynamicObject billTypeOfBill;
    private DynamicObject billTypeOfOther;

    @BeforeEach
    void setUp() {
        DataStore.clear();
        DispatchServiceHelper.reset();
        DispatchServiceHelper.registerService("ssc", "task", "ITaskService", new TaskService());
        // Process 11 contains an SSCApprove node. Process 12 has only a UserTask, and the second
        // test uses it to show that nothing is deleted then.
        WorkflowServiceHelper.setProcElements(11L, Arrays.asList(new WFFlowElement("UserTask"), new WFFlowElement("SSCApprove")));
        WorkflowServiceHelper.setProcElements(12L, Collections.singletonList(new WFFlowElement("UserTask")));
        // The third AppParam argument, 1 or 2, is the same number used as sscid for the tasks
        // below. With the parameter false for 2, the task of center 2 is kept in the first test.
        SystemParamServiceHelper.setAppParameter(new AppParam("83bfebc8000020ac", "12", 1L, 0L), "autodeletetask", true);
        SystemParamServiceHelper.setAppParameter(new AppParam("83bfebc8000020ac", "12", 2L, 0L), "autodeletetask", false);
        // The two task types differ only in qualityjudge, and the two bill types are bound to this
        // bill's entity and to ap_finapbill.
        normalType = save("task_tasktype", "qualityjudge", false);
        qualityType = save("task_tasktype", "qualityjudge", true);
        billTypeOfBill = save("task_taskbill", "bindbill", entity(BILL));
        billTypeOfOther = save("task_taskbill", "bindbill", entity("ap_finapbill"));
    }

    private static DynamicObject save(String entity, String field, Object value) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    private static DynamicObject entity(String number) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        obj.set("number", number);
        return obj;
    }

    private static DynamicObject ssc(long id) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("ssc_center");
        obj.set("id", id);
        return obj;
    }

    /**
     * Saves one task and returns the id assigned on save, which the first test expects in the
     * delete call.
     */
    private long task(long billId, String poolType, DynamicObject taskType, long sscId, DynamicObject billType) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("task_task");
        task.set("billid", billId);
        task.set("pooltype", poolType);
        task.set("tasktypeid", taskType);
        task.set("sscid", ssc(sscId));
        task.set("billtype", billType);
        SaveServiceHelper.save(new DynamicObject[]{task});
        return task.getLong("id");
    }

    /**
     * Only the definition id and business key vary between events; the process instance is always
     * 100 and the entity always BILL.
     */
    private static AgentExecution terminated(long processDefinitionId, String billId) {
        return new AgentExecution() {
            public Long getProcessInstanceId() {
                return 100L;
            }

            public Long getProcessDefinitionId() {
                return processDefinitionId;
            }

            public String getEntityNumber() {
                return BILL;
            }

            public String getBusinessKey() {
                return billId;
            }
        };
    }

    @Test
    void unfinishedTasksOfTheBillAreDeletedAfterTheSharedProcessEnds() {
        // Only this task is deleted. Each of the next five differs from it in one field: a
        // quality-judge type, pool type "2", center 2 without autodeletetask, a bill type of
        // another entity, or another bill.
        long deleted = task(9001L, "1", normalType, 1L, billTypeOfBill);
        task(9001L, "1", qualityType, 1L, billTypeOfBill);
        task(9001L, "2", normalType, 1L, billTypeOfBill);
        task(9001L, "1", normalType, 2L, billTypeOfBill);
        task(9001L, "1", normalType, 1L, billTypeOfOther);
        task(9002L, "1", normalType, 1L, billTypeOfBill);

        new WFTerminateDeleteTaskListener().notify(terminated(11L, "9001"));

        List<DispatchServiceHelper.ServiceCall> calls = DispatchServiceHelper.getCalls();
        assertEquals(1, calls.size());
        assertEquals("deleteTaskAfterProcessAbandon", calls.get(0).methodName);
        // The test expects one call whose single parameter is a list holding only the first task's
        // id.
        assertArrayEquals(new Object[]{Collections.singletonList(deleted)}, calls.get(0).params);
    }

    @Test
    void nothingIsDeletedWithoutASharedApprovalNodeOrATaskToDelete() {
        task(9001L, "1", normalType, 1L, billTypeOfBill);
        // No SSCApprove node in process 12, no task for bill 9003, and an empty business key: none
        // of these leads to a service call.
        new WFTerminateDeleteTaskListener().notify(terminated(12L, "9001"));
        new WFTerminateDeleteTaskListener().notify(terminated(11L, "9003"));
        new WFTerminateDeleteTaskListener().notify(terminated(11L, ""));

        assertTrue(DispatchServiceHelper.getCalls().isEmpty());
    }

    @Test
    void aFailingTaskServiceIsLoggedNotThrown() {
        task(9001L, "1", normalType, 1L, billTypeOfBill);
        // Replaces the registration with a service that throws. The call is still recorded, and
        // notify has to return normally.
        DispatchServiceHelper.registerService("ssc", "task", "ITaskService", new Object() {
            public Long[] deleteTaskAfterProcessAbandon(List<Long> taskIds) {
                throw new IllegalStateException("task service down");
            }
        });

        new WFTerminateDeleteTaskListener().notify(terminated(11L, "9001"));

        assertEquals(1, DispatchServiceHelper.getCalls().size());
    }
}
