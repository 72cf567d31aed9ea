/*
 * Checks TaskProgressClick, the handler run when the client clicks a task's progress. click wires
 * it up as the host would, with the main view, a job form whose parent page is the list page, and
 * the task id. For a known task, the progress form is expected on the parent page, carrying the
 * task's flow data and id, and the parent is expected to be sent through the main view. An unknown
 * id shows nothing.
 */
package kd.bos.ext.tmc.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

class TaskProgressClickTest {

    private static FormView view(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return new FormView(parameter);
    }

    /** The client clicks the progress of the task: the click handler the job form names, as the host sets it up. */
    private static void click(FormView main, FormView parent, String taskId) {
        // The job form wraps an empty JobInfo; the test expects the progress form on the parent
        // page set here.
        JobFormInfo jobFormInfo = new JobFormInfo(new JobInfo());
        jobFormInfo.setParentPageId(parent.getPageId());
        TaskProgressClick click = new TaskProgressClick();
        click.setMainView(main);
        click.setJobFormInfo(jobFormInfo);
        click.setTaskId(taskId);
        click.click(new ClickEventArgs(main));
    }

    @Test
    void theProgressFormOpensOnTheStartingPageWithTheTasksFlow() {
        FormView main = view("bos_portal");
        FormView parent = view("cas_paybill_list");
        String taskId = JobClient.dispatch(new JobInfo());
        // The task's data is JSON holding the flow under "taskflow", and the click is expected to
        // pass that value on unchanged.
        JobClient.queryTask(taskId).setData(SerializationUtils.toJsonString(Collections.singletonMap("taskflow", "[flow 7]")));
        click(main, parent, taskId);

        List<FormShowParameter> shown = parent.getShownForms();
        assertEquals(1, shown.size());
        assertEquals("fcs_taskexecute_progress", shown.get(0).getFormId());
        // The progress form is expected to open with the RobotAutoFloat show type.
        assertEquals(ShowType.RobotAutoFloat, shown.get(0).getOpenStyle().getShowType());
        assertEquals("[flow 7]", shown.get(0).getCustomParam("taskflow"));
        assertEquals(taskId, shown.get(0).getCustomParam("taskflow_taskid"));
        // The parent view is expected to be sent through the main view exactly once.
        assertEquals(Collections.singletonList(parent), main.getFormActionsSent());
    }

    @Test
    void anUnknownTaskOpensNothing() {
        FormView main = view("bos_portal");
        FormView parent = view("cas_paybill_list");
        // "gone" is never dispatched, so no task exists under that id.
        click(main, parent, "gone");

        assertTrue(parent.getShownForms().isEmpty());
        assertTrue(main.getFormActionsSent().isEmpty());
    }
}
