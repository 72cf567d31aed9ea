/*
 * Handles the click on a task flow run. After the base click handling, it looks up the scheduled
 * task and, if one is found, opens the fcs_taskexecute_progress form as a floating window carrying
 * the flow and the task id.
 */
package kd.bos.ext.tmc.task;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * 点击执行任务流，打开进度框
 */
public class TaskProgressClick extends AbstractTaskClick {

    /**
     * Custom parameter key under which the progress form receives the scheduled task's id.
     */
    private static final String CACHEKEY_TASKID = "taskflow_taskid";
    private static final String TASKFLOW = "taskflow";

    @Override
    public void click(ClickEventArgs e) {
        super.click(e);
        TaskInfo taskInfo = this.queryTask();
        if (taskInfo == null) {
            return;
        }

        // 弹出执行进度框
        this.showExecuteProgress(taskInfo);

        // 执行消息类型调用父容器的sendFormAction
        IFormView view = this.getParentView();
        // When the parent view is a different page from the main view, the main view's pending
        // actions are sent to that parent.
        if (view != null && !StringUtils.equals(this.getMainView().getPageId(), view.getPageId())) {
            this.getMainView().sendFormAction(view);
        }
    }

    private void showExecuteProgress(TaskInfo taskInfo) {
        IFormView view = this.getParentView();
        // Falls back to the main view when there is no parent view.
        if (view == null) {
            view = this.getMainView();
        }
        String taskInfoData = taskInfo.getData();
        // Nothing opens when the task carries no data. Otherwise its JSON is read as a map, and
        // only its taskflow entry is passed on.
        if (taskInfoData != null) {
            Map<String, Object> resultData = (Map<String, Object>) SerializationUtils.fromJsonString(taskInfoData, Map.class);
            FormShowParameter sp = new FormShowParameter();
            sp.setFormId("fcs_taskexecute_progress");
            sp.getOpenStyle().setShowType(ShowType.RobotAutoFloat);
            sp.setHasRight(true);
            sp.getCustomParams().put(TASKFLOW, resultData.get(TASKFLOW));
            sp.getCustomParams().put(CACHEKEY_TASKID, taskInfo.getId());
            view.showForm(sp);
        }
    }

}
