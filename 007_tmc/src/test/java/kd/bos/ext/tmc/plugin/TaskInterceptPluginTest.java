/*
 * Tests the list plug-in that runs a saved task flow as a background job when an operation on PAY
 * bills fires it. Each test resets TaskFlowHost and opens a cas list with bills 11 and 12
 * selected. For a flow with reverse false, the operation runs; afterDoOperation then schedules a
 * TaskExecuteImpl job on the operation's success ids, turns off the result message, and shows
 * fcs_taskexecute_progress with the task id. For a flow with reverse true, beforeDoOperation
 * cancels the operation and starts the job on the selected ids instead. If such a flow cannot
 * start, the operation is still cancelled and one error is notified.
 */
package kd.bos.ext.tmc.plugin;

import static kd.bos.ext.tmc.task.TaskFlowHost.JOURNAL;
import static kd.bos.ext.tmc.task.TaskFlowHost.PAY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.tmc.task.TaskFlowHost;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TaskInterceptPluginTest {

    private ListView list;
    private TaskInterceptPlugin plugin;

    @BeforeEach
    void openList() {
        TaskFlowHost.reset();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_list");
        // The job's app id is expected to be this service app id, cas.
        parameter.setServiceAppId("cas");
        list = new ListView(parameter);
        BillList billList = new BillList("billlistap");
        billList.setEntityId(PAY);
        billList.setSelectedRows(new ListSelectedRowCollection());
        billList.getSelectedRows().add(new ListSelectedRow(11L));
        billList.getSelectedRows().add(new ListSelectedRow(12L));
        list.addControl(billList);
        plugin = new TaskInterceptPlugin();
        plugin.setView(list);
    }

    /**
     * Only the key is set; the operation is not bound to a view, so the plug-in works from the
     * list it was given.
     */
    private static FormOperate operate(String key) {
        FormOperate operate = new FormOperate();
        operate.initialize(Collections.singletonMap("key", key));
        return operate;
    }

    private static void save(DynamicObject flow) {
        SaveServiceHelper.save(new DynamicObject[] {flow});
    }

    @Test
    void aFlowStartedByAnOperationRunsInTheBackgroundOnTheBillsItDidWithItsProgressShown() {
        // A flow fired by audit with reverse false, so the operation is left to run and the job
        // starts after it.
        save(TaskFlowHost.taskFlow("audit", false, new String[] {JOURNAL, "audit", "across"}));
        OperationResult result = new OperationResult();
        // The job's ids must come from these success ids, 11 and 12.
        result.getSuccessPkIds().addAll(Arrays.asList(11L, 12L));
        // Each event gets its own FormOperate, and only the key audit links the two.
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate("audit"));
        plugin.beforeDoOperation(before);
        plugin.afterDoOperation(new AfterDoOperationEventArgs(operate("audit"), "audit", result));

        assertFalse(before.isCancel());
        // The operation's own result message is turned off, and the progress form is shown
        // instead.
        assertFalse(result.isShowMessage());
        FormShowParameter progress = list.getShownForms().get(0);
        assertEquals("fcs_taskexecute_progress", progress.getFormId());
        String taskId = progress.getCustomParam("taskflow_taskid");
        JobInfo job = JobClient.getJob(taskId);
        assertEquals("kd.bos.ext.tmc.task.TaskExecuteImpl", job.getTaskClassname());
        // The ids keep the success order, 11 then 12.
        assertEquals(Arrays.asList(11L, 12L), job.getParams().get("ids"));
        assertEquals(Arrays.asList("cas", 1001L), Arrays.asList(job.getAppId(), job.getRunByUserId()));
        JobFormInfo jobForm = TaskClientProxy.getTask(taskId);
        assertEquals("kd.bos.ext.tmc.task.TaskProgressClick", jobForm.getClickClassName());
        // Clicks on the progress are handled by TaskProgressClick, and closing it calls back
        // TaskExecuteCallBack; the job form records both by class name.
        assertEquals("kd.bos.ext.tmc.task.TaskExecuteCallBack", jobForm.getCloseCallBack().getClassName());
    }

    @Test
    void aReverseFlowTakesThePlaceOfTheOperationOnTheSelectedBills() {
        // A flow fired by unaudit with reverse true; it applies only to that key.
        save(TaskFlowHost.taskFlow("unaudit", true, new String[] {JOURNAL, "delete", "across"}));
        BeforeDoOperationEventArgs other = new BeforeDoOperationEventArgs(operate("submit"));
        plugin.beforeDoOperation(other);
        // submit fires no flow, so it is not cancelled.
        assertFalse(other.isCancel());

        BeforeDoOperationEventArgs unaudit = new BeforeDoOperationEventArgs(operate("unaudit"));
        plugin.beforeDoOperation(unaudit);
        assertTrue(unaudit.isCancel());
        String taskId = list.getShownForms().get(0).getCustomParam("taskflow_taskid");
        // No operation result exists before the operation, so the job's ids are the list's
        // selected rows, 11 and 12.
        assertEquals(Arrays.asList(11L, 12L), JobClient.getJob(taskId).getParams().get("ids"));
    }

    @Test
    void aReverseFlowThatCannotStartTellsTheUserWhyTheOperationStopped() {
        DynamicObject flow = TaskFlowHost.taskFlow("unaudit", true, new String[] {JOURNAL, "delete", "across"});
        // With the executor null the flow cannot start; the test expects the operation cancelled
        // and exactly one error notification.
        flow.set("executor", null);
        save(flow);
        BeforeDoOperationEventArgs unaudit = new BeforeDoOperationEventArgs(operate("unaudit"));
        plugin.beforeDoOperation(unaudit);

        assertTrue(unaudit.isCancel());
        assertEquals(1, list.getNotifications("error").size());
    }
}
