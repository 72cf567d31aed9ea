/*
 * Four execution states, each stored as a one-character code from "1" to "4" and read through
 * getStatus.
 */
package kd.bos.ext.tmc.enums;

/**
 * 调度方案执行状态（方案执行日志、操作执行汇总及执行明细日志的状态）
 */
public enum ScheduleExecuteStatus {
    /** 执行中 */
    PROCESSING("1"),
    /** 执行成功 */
    SUCCESS("2"),
    /** 执行失败 */
    FAIL("3"),
    /** 已中止 */
    STOP("4");

    private final String status;

    ScheduleExecuteStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
