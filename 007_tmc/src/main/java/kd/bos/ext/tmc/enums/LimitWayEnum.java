/*
 * Maps a limit-way value to the property names of its amount limit and count limit.
 */
package kd.bos.ext.tmc.enums;

/**
 * 限额方式：模型类型的取值，对应账户管理策略的限额金额、限额笔数字段
 */
public enum LimitWayEnum {

    /**
     * SINGLE has no count property, so getLimitCountProp("single") returns the empty string, not
     * null.
     */
    SINGLE("single", "singlelimitamt", ""),
    DAY("day", "daylimitamt", "daylimitcount"),
    MONTH("month", "monthlimitamt", "monthlimitcount"),
    YEAR("year", "yearlimitamt", "yearlimitcount");

    private String value;
    private String limitAmtProp;
    private String limitCountProp;

    LimitWayEnum(String value, String limitAmtProp, String limitCountProp) {
        this.value = value;
        this.limitAmtProp = limitAmtProp;
        this.limitCountProp = limitCountProp;
    }

    public String getValue() {
        return value;
    }

    public static String getLimitAmtProp(String value) {
        return fromValue(value).limitAmtProp;
    }

    public static String getLimitCountProp(String value) {
        return fromValue(value).limitCountProp;
    }

    /**
     * Exact match on value, so "month" yields monthlimitamt and monthlimitcount. An unknown or
     * null value throws IllegalArgumentException.
     */
    private static LimitWayEnum fromValue(String value) {
        for (LimitWayEnum way : values()) {
            if (way.value.equals(value)) {
                return way;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
