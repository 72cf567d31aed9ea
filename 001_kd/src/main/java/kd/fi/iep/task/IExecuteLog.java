/*
 * Logging hooks for schema and operation start and end. Every default does nothing, and the schema
 * start hook returns 0 as the summary log id.
 */
package kd.fi.iep.task;

import kd.fi.iep.info.IntellSchemeExecInfo;

/**
 * 智能核算执行日志：方案级（开始、结束）与操作级（开始、结束）
 */
public interface IExecuteLog {

    /**
     * 写入方案执行开始日志，返回方案执行汇总日志id
     */
    default long execSchemeStartLog(long intelschemaId) {
        return 0L;
    }

    default void execSchemeEndLog(IntellSchemeExecInfo schemeExecInfo) {
    }

    default void execOperStarLog() {
    }

    default void execOperEndLog() {
    }
}
