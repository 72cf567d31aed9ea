// Stand-in for the Kingdee platform's AbstractTask: the base of a schedule task. The schedule host creates the
// task, sets its task id (setTaskId) and calls execute with the request context and the job's parameters.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    protected String taskId;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    private Map<String, Object> customData;

    /** Feeds data back to the task's client: the stand-in keeps it as the task's data (TaskInfo.getData, JSON). */
    public void feedbackCustomdata(Map<String, Object> data) {
        customData = data;
        kd.bos.schedule.api.TaskInfo task = JobClient.queryTask(taskId);
        if (task != null) {
            task.setData(kd.bos.dataentity.serialization.SerializationUtils.toJsonString(data));
        }
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    /** Asks the schedule service to stop the task. */
    public void stop() {
    }
}
