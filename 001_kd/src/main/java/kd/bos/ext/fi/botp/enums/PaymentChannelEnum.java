/*
 * Each payment channel constant carries the lower-case string stored for it, which getValue
 * returns.
 */
package kd.bos.ext.fi.botp.enums;

/**
 * 支付渠道：网银、银企互联、柜台
 */
public enum PaymentChannelEnum {
    ONLINEBANK("onlinebank"),
    BEI("bei"),
    COUNTER("counter");

    private final String value;

    PaymentChannelEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
