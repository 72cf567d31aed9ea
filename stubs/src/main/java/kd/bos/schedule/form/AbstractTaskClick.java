// Stand-in for the Kingdee platform's AbstractTaskClick: the handler of a click on a background task's progress.
// The host sets the main view, the job form and the task id (setters), then calls click.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.schedule.form.event.ClickEventArgs;

public abstract class AbstractTaskClick {

    private IFormView mainView;

    private JobFormInfo jobFormInfo;

    private String taskId;

    public void click(ClickEventArgs e) {
    }

    public IFormView getMainView() {
        return mainView;
    }

    public void setMainView(IFormView mainView) {
        this.mainView = mainView;
    }

    public void setJobFormInfo(JobFormInfo jobFormInfo) {
        this.jobFormInfo = jobFormInfo;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /** The view of the page that started the job (null when it is not open). */
    public IFormView getParentView() {
        return jobFormInfo == null ? null : mainView.getView(jobFormInfo.getParentPageId());
    }

    public TaskInfo queryTask() {
        return JobClient.queryTask(taskId);
    }
}
