/*
 * Runs TaskExecuteImpl on a task flow the way the scheduler would, then checks four things: the
 * operation calls, the detail and summary logs handed to the log service, and the client callback
 * when the progress closes. TaskFlowRulesTest reuses run. run leaves the dispatched task's id in
 * taskId, ready for a later progressClosed call.
 */
package kd.bos.ext.tmc.task;

import static kd.bos.ext.tmc.task.TaskFlowHost.JOURNAL;
import static kd.bos.ext.tmc.task.TaskFlowHost.PAY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;

class TaskExecuteImplTest {

    @BeforeEach
    void host() {
        TaskFlowHost.reset();
    }

    /**
     * Static and overwritten by each run, so a test must call run before reading it.
     */
    static String taskId;

    /** The schedule service runs the job as TaskInterceptPlugin dispatches it; the task's fed-back data. */
    static Map<String, Object> run(DynamicObject flow) {
        JobInfo job = new JobInfo();
        // The flow travels serialized as a one-element array under "taskflow", and the bill ids 11
        // and 12 travel under "ids".
        job.getParams().put("taskflow", DynamicObjectSerializeUtil.serialize(new DynamicObject[] {flow}, flow.getDynamicObjectType()));
        job.getParams().put("ids", Arrays.asList(11L, 12L));
        // Dispatching registers the job, which lets JobClient.queryTask find the task when the
        // progress closes.
        taskId = JobClient.dispatch(job);
        TaskExecuteImpl task = new TaskExecuteImpl();
        task.setTaskId(taskId);
        // The params are copied into a new map, so changes the task makes to its map do not reach
        // the job's own params.
        task.execute(RequestContext.get(), new HashMap<>(job.getParams()));
        return task.getCustomData();
    }

    @Test
    void theTasksRunInTheirOrderOnTheBillsTheLastOneLeftAndTheirStatesAreLogged() {
        Map<String, Object> result = run(TaskFlowHost.taskFlow("save", false,
            new String[] {PAY, "submit", ""}, new String[] {PAY, "audit", ""}, new String[] {JOURNAL, "audit", "across"}));

        // The tasks run in flow order. The last one crosses to the journals linked to bills 11 and
        // 12, which are 31 and 32.
        assertEquals(Arrays.asList("submit cas_paybill [11, 12]", "audit cas_paybill [11, 12]", "audit cas_bankjournal [31, 32]"),
            TaskFlowHost.calls());
        // Each pay bill has two detail logs, one per pay task, and each journal has one; all show
        // result 1.
        assertEquals(Arrays.asList("cas_bankjournal B31 1", "cas_bankjournal B32 1", "cas_paybill B11 1", "cas_paybill B11 1",
            "cas_paybill B12 1", "cas_paybill B12 1"), TaskFlowHost.logs());
        assertEquals(Arrays.asList("1", "1", "1"), Arrays.asList(result.get("result0"), result.get("result1"), result.get("result2")));
        // Index 3 is expected to be the summary log call, made after the earlier dispatch calls.
        DispatchServiceHelper.ServiceCall sumLog = DispatchServiceHelper.getCalls().get(3);
        assertEquals("createAndSaveSumLogs", sumLog.methodName);
        assertEquals("TF7", ((Map<?, ?>) sumLog.params[0]).get("TaskNumber"));
        // With every task succeeding, no Exestatus is expected in the summary params.
        assertNull(((Map<?, ?>) sumLog.params[0]).get("Exestatus"));

        // the client's progress closes: TaskExecuteCallBack refreshes the page, no start error to show
        FormView view = TaskFlowHost.progressClosed(taskId);
        assertEquals(Collections.singletonList("refresh"), view.getInvokedOperations());
        assertEquals(Collections.emptyList(), view.getNotifications("tip"));
    }
}
