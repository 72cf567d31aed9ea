// Stand-in for the Kingdee platform's JobClient: the schedule service's jobs and their tasks. dispatch keeps the
// job and answers the id of its new task; the stand-in does not run the task class (the host runs it, with
// getJob's parameters). queryTask answers null for a task it was not given.
package kd.bos.schedule.executor;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;

public class JobClient {

    private static final Map<String, JobInfo> JOBS = new ConcurrentHashMap<>();

    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

    public static String dispatch(JobInfo jobInfo) {
        if (jobInfo.getId() == null) {
            jobInfo.setId(UUID.randomUUID().toString().replace("-", ""));
        }
        TaskInfo task = new TaskInfo();
        task.setId(UUID.randomUUID().toString().replace("-", ""));
        task.setJobId(jobInfo.getId());
        task.setStatus("SCHEDULED");
        JOBS.put(task.getId(), jobInfo);
        TASKS.put(task.getId(), task);
        return task.getId();
    }

    public static TaskInfo queryTask(String taskId) {
        return taskId == null ? null : TASKS.get(taskId);
    }

    /** The job a task runs (null for an unknown task): what the host reads to run it. */
    public static JobInfo getJob(String taskId) {
        return JOBS.get(taskId);
    }
}
