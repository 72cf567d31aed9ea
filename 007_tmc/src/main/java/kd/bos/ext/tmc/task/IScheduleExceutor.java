/*
 * Contract for running a scheduled operation and refreshing its cache.
 */
package kd.bos.ext.tmc.task;

public interface IScheduleExceutor {
    /**
     * 执行操作
     */
    void execute();

    /**
     * 批量更新缓存
     */
    void batchUpdateCache();
}
