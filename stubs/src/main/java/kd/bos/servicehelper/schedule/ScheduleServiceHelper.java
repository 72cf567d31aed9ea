// Stand-in for the Kingdee platform's ScheduleServiceHelper: the schedule service (JobClient) for forms.
package kd.bos.servicehelper.schedule;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobClient;

public class ScheduleServiceHelper {

    public static String dispatch(JobInfo jobInfo) {
        return JobClient.dispatch(jobInfo);
    }

    public static TaskInfo queryTask(String taskId) {
        return JobClient.queryTask(taskId);
    }
}
