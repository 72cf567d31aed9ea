/*
 * Each reversal method pairs the code stored on documents with a fixed description; getValue
 * returns the code and getDesc the text.
 */
package kd.bos.ext.fi.cal.common.enums;

/**
 * 暂估冲回方式：单到冲回、不冲回
 */
public enum DischargeTypeEnum {
    BILLCOMECLEAR("A", "单到冲回"),
    UNCLEAR("C", "不冲回");

    private final String value;
    /**
     * The description is a literal and is not loaded through resource translation.
     */
    private final String desc;

    DischargeTypeEnum(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
