/*
 * Two execution modes, encoded as "0" and "1" and read through getValue.
 */
package kd.bos.ext.tmc.enums;

/**
 * 调度方案执行方式：调度参数 type 为 1 时实时（手工）执行，否则定时执行
 */
public enum ScheduleExecuteType {
    /** 定时执行 */
    AUTO("0"),
    /** 实时执行 */
    MANUAL("1");

    private final String value;

    ScheduleExecuteType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
