/*
 * Two bill search directions, encoded as "1" and "2" and read through getValue.
 */
package kd.bos.ext.tmc.enums;

/**
 * 任务流逆向执行时的单据查找方向
 */
public enum TaskQueryDerictionEnum {
    /** 上游找下游 */
    UPTODOWN("1"),
    /** 下游找上游 */
    DOWNTOUP("2");

    private final String value;

    TaskQueryDerictionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
