// Stand-in for the Kingdee platform's ThreadPoolStrategy: the sizes of a unified thread pool and its task types.
package kd.bos.unifiedthreadpool.api;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.unifiedthreadpool.tasktype.TaskType;

public class ThreadPoolStrategy {

    private int maxThreadNum;

    private int minThreadNum;

    private int overflowThreadNum;

    private long threadIdeMinutes;

    private final Map<String, TaskType> taskTypes = new LinkedHashMap<>();

    public void register(TaskType taskType) {
        taskTypes.put(taskType.getName(), taskType);
    }

    public Map<String, TaskType> getTaskTypes() {
        return taskTypes;
    }

    public void setMaxThreadNum(int maxThreadNum) {
        this.maxThreadNum = maxThreadNum;
    }

    public void setMinThreadNum(int minThreadNum) {
        this.minThreadNum = minThreadNum;
    }

    public void setOverflowThreadNum(int overflowThreadNum) {
        this.overflowThreadNum = overflowThreadNum;
    }

    public long getThreadIdeMinutes() {
        return threadIdeMinutes;
    }

    public void setThreadIdeMinutes(long threadIdeMinutes) {
        this.threadIdeMinutes = threadIdeMinutes;
    }
}
