/*
 * Maps each control entry of the account strategy to the property names of its bill-strategy field
 * and check-operation field, looked up by entry key.
 */
package kd.bos.ext.tmc.enums;

/**
 * 账户管理策略的控制分录：透支、支付限额、留存限额
 * 每个分录存放单据控制策略及其校验操作
 */
public enum BillStrategyEnum {

    OVERENTRY("overentry", "overbillstrategy", "overcheckop"),
    LIMITENTRY("limitentry", "limitbillstrategy", "limitcheckop"),
    KEEPENTRY("keepentry", "keepbillstrategy", "keepcheckop");

    private String entryProp;
    private String billStrategyProp;
    private String checkOpProp;

    BillStrategyEnum(String entryProp, String billStrategyProp, String checkOpProp) {
        this.entryProp = entryProp;
        this.billStrategyProp = billStrategyProp;
        this.checkOpProp = checkOpProp;
    }

    public String getEntryProp() {
        return entryProp;
    }

    /**
     * 分录中单据控制策略字段
     */
    public static String getBillStrategyProp(String entryProp) {
        return fromEntryProp(entryProp).billStrategyProp;
    }

    /**
     * 分录中校验操作字段
     */
    public static String getCheckOpProp(String entryProp) {
        return fromEntryProp(entryProp).checkOpProp;
    }

    /**
     * Linear scan with an exact, case-sensitive match, so "limitentry" leads to limitbillstrategy
     * and limitcheckop. An unknown or null key throws IllegalArgumentException carrying that key.
     */
    private static BillStrategyEnum fromEntryProp(String entryProp) {
        for (BillStrategyEnum value : values()) {
            if (value.entryProp.equals(entryProp)) {
                return value;
            }
        }
        throw new IllegalArgumentException(entryProp);
    }
}
