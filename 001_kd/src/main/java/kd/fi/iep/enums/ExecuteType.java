package kd.fi.iep.enums;

/**
 * 智能核算执行类型：调度参数 type 为 1 时手工执行，否则自动执行
 */
public enum ExecuteType {
    /** 自动执行 */
    AUTO("0"),
    /** 手工执行 */
    MANUAL("1");

    private final String value;

    ExecuteType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
