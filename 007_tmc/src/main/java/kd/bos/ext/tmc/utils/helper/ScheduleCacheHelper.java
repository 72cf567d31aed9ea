/*
 * Gives callers a new ScheduleCache on each call; no instance is kept or reused.
 */
package kd.bos.ext.tmc.utils.helper;

import kd.bos.ext.tmc.model.ScheduleCache;

public class ScheduleCacheHelper {
    /**
     * 创建新的调度缓存对象
     *
     * @return ScheduleCache
     */
    public static ScheduleCache getDistributeCache() {
        return new ScheduleCache();
    }
}
