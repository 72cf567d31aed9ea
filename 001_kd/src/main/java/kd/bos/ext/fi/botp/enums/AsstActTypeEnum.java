/*
 * Maps each counterparty type to the entity number of its base data, so getValue can be used
 * wherever an entity number is expected.
 */
package kd.bos.ext.fi.botp.enums;

/**
 * 往来类型：值为往来单位的实体标识
 */
public enum AsstActTypeEnum {
    SUPPLIER("bd_supplier"),
    CUSTOMER("bd_customer"),
    EMPLOYEE("bos_user"),
    COMPANY("bos_org");

    private final String value;

    AsstActTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
