/*
 * Maps the two cashier bill kinds to their entity numbers, which can be used directly in queries
 * and loads.
 */
package kd.bos.ext.fi.botp.enums;

/**
 * 出纳单据类型：付款单、收款单
 */
public enum SourceBillTypeEnum {
    PAYBILL("cas_paybill"),
    RECBILL("cas_recbill");

    private final String value;

    SourceBillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
