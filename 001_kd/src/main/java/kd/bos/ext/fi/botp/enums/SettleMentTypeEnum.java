/*
 * Constants carry the string codes stored in the settlement type field: MONEY is "0" and COLLECT
 * is "1".
 */
package kd.bos.ext.fi.botp.enums;

/**
 * 结算方式的结算类型(bd_settlementtype.settlementtype)：现金、银行收付
 */
public enum SettleMentTypeEnum {
    MONEY("0"),
    COLLECT("1");

    private final String value;

    SettleMentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
