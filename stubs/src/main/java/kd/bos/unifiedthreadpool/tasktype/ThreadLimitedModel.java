// Stand-in for the Kingdee platform's ThreadLimitedModel: how the threads of a task type are limited.
package kd.bos.unifiedthreadpool.tasktype;

public enum ThreadLimitedModel {
    /** at most a number of threads */
    NUMBER
}
