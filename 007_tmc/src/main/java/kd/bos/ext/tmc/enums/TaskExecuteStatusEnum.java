/*
 * Task result codes: success is "1" and failure is "0".
 */
package kd.bos.ext.tmc.enums;

/**
 * 任务流任务执行结果
 */
public enum TaskExecuteStatusEnum {
    /** 成功 */
    SUCCESS("1"),
    /** 失败 */
    FAIL("0");

    private final String value;

    TaskExecuteStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
