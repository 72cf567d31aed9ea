/*
 * Decides whether a schema run must stop, and exposes the keys and clock it uses. A run stops on a
 * manual stop flag in the distributed cache, or on an automatic stop window measured in seconds
 * since midnight.
 */
package kd.fi.iep.util;

import java.time.LocalTime;
import java.util.Objects;

import kd.fi.iep.enums.ExecuteStatus;
import kd.fi.iep.enums.ExecuteType;
import kd.fi.iep.info.IntellExceOperInfo;
import kd.fi.iep.info.IntellSchemeExecInfo;

/**
 * 智能核算执行工具：中止判断、时间段
 */
public class IntellExecuteUtil {

    private IntellExecuteUtil() {
    }

    /**
     * 手工中止标记的缓存键（方案界面中止执行时写入）
     */
    public static String getStopFlagKey(long schemaId) {
        // One key per schema id; removeStopFlag clears the same key.
        return "iep_intell_stop_" + schemaId;
    }

    public static void removeStopFlag(Long schemaId) {
        IntellCacheHelper.getDistributeCache().remove(getStopFlagKey(schemaId));
    }

    /**
     * 当前时刻距零点的秒数（方案停止时间段以秒存储）
     */
    public static Integer getSecondByTime() {
        // E.g. 01:30:00 gives 5400.
        return LocalTime.now().toSecondOfDay();
    }

    /**
     * 方案是否应中止：已中止、被手工中止，或自动执行进入停止时间段；需中止时将方案状态置为中止
     */
    public static boolean isStopExcute(IntellSchemeExecInfo schemeExecInfo) {
        if (ExecuteStatus.STOP == schemeExecInfo.getExecuteStatus()) {
            return true;
        }
        // Any non-null cached value counts as a manual stop.
        boolean stop = Objects.nonNull(IntellCacheHelper.getDistributeCache().get(getStopFlagKey(schemeExecInfo.getSchemaId())));
        IntellExceOperInfo operInfo = schemeExecInfo.getExceOperInfo();
        // The window applies only to automatic runs with both bounds set, and both bounds are
        // inclusive; e.g. bounds 3600 and 7200 stop a run at second 5400.
        if (!stop && operInfo != null && ExecuteType.AUTO == operInfo.getExecuteType()
            && operInfo.getStopStartTime() != null && operInfo.getStopEndTime() != null) {
            int currentTime = getSecondByTime();
            stop = currentTime >= operInfo.getStopStartTime() && currentTime <= operInfo.getStopEndTime();
        }
        if (stop) {
            // Once marked STOP, later calls return true at the first check without reading the
            // cache.
            schemeExecInfo.setExecuteStatus(ExecuteStatus.STOP);
        }
        return stop;
    }
}
