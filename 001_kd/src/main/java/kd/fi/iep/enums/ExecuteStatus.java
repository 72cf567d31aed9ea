/*
 * Execution status codes stored as strings: 1 processing, 2 finished, 3 failed and 4 stopped;
 * getStatus returns the code.
 */
package kd.fi.iep.enums;

/**
 * 智能核算执行状态（方案、操作执行汇总及执行明细日志的 execstatus）
 */
public enum ExecuteStatus {
    /** 执行中 */
    PROCESSING("1"),
    /** 执行完成 */
    FINISH("2"),
    /** 执行失败 */
    FAIL("3"),
    /** 已中止 */
    STOP("4");

    private final String status;

    ExecuteStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
