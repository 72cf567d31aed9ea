// Stand-in for the Kingdee platform's TaskType of the unified thread pool: a kind of task with its priority,
// thread limit and queue size.
package kd.bos.unifiedthreadpool.tasktype;

public class TaskType {

    private final String name;

    private final Priority priority;

    private final ThreadLimitedModel limitedModel;

    private final int maxThreadNum;

    private final int queueSize;

    public TaskType(String name, Priority priority, ThreadLimitedModel limitedModel, int maxThreadNum, int queueSize) {
        this.name = name;
        this.priority = priority;
        this.limitedModel = limitedModel;
        this.maxThreadNum = maxThreadNum;
        this.queueSize = queueSize;
    }

    public String getName() {
        return name;
    }

    public Priority getPriority() {
        return priority;
    }

    public int getMaxThreadNum() {
        return maxThreadNum;
    }

    public int getQueueSize() {
        return queueSize;
    }
}
