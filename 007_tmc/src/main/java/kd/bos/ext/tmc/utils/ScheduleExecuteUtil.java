/*
 * Decides whether a scheme run should stop, based on its own status or a per-scheme flag in the
 * distributed cache.
 */
package kd.bos.ext.tmc.utils;

import java.util.Objects;

import kd.bos.ext.tmc.enums.ScheduleExecuteStatus;
import kd.bos.ext.tmc.model.ScheduleProposalExecInfo;
import kd.bos.ext.tmc.utils.helper.ScheduleCacheHelper;

/**
 * 调度方案执行工具：中止判断
 */
public class ScheduleExecuteUtil {

    private ScheduleExecuteUtil() {
    }

    /**
     * 手工中止标记的缓存键（方案界面中止执行时写入）
     */
    private static String getStopFlagKey(long schemaId) {
        return "tmc_schedule_stop_" + schemaId;
    }

    public static void removeStopFlag(Long schemaId) {
        ScheduleCacheHelper.getDistributeCache().remove(getStopFlagKey(schemaId));
    }

    /**
     * 方案是否应中止：已中止，或被手工中止；被手工中止时将方案状态置为中止
     */
    public static boolean isStopExcute(ScheduleProposalExecInfo schemeExecInfo) {
        // A run that is already stopped answers true without reading the cache.
        if (ScheduleExecuteStatus.STOP == schemeExecInfo.getExecuteStatus()) {
            return true;
        }
        // Only the presence of the key counts, not its value; a hit also marks the run as stopped,
        // so later checks skip the cache.
        boolean stop = Objects.nonNull(ScheduleCacheHelper.getDistributeCache().get(getStopFlagKey(schemeExecInfo.getSchemaId())));
        if (stop) {
            schemeExecInfo.setExecuteStatus(ScheduleExecuteStatus.STOP);
        }
        return stop;
    }
}
