/*
 * Maps value-type codes such as text, long, date or boolean to constants; a lookup by code falls
 * back to TEXT.
 */
package kd.fi.fa.enums;

public enum BillParamValueTypeEnum {

    PASSWORD("password"),

    TEXT("text"),

    COMBOX("combox"),

    LONG("long"),

    DATE("date"),

    DECIMAL("decimal"),

    BOOLEAN("boolean");

    private final String type;

    BillParamValueTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Any code without an exact, case-sensitive match, including null, yields TEXT rather than
     * null, so callers always get a constant.
     */
    public static BillParamValueTypeEnum getEnumByType(String type) {
        for (BillParamValueTypeEnum typeEnum : BillParamValueTypeEnum.values()) {
            if (typeEnum.getType().equals(type)) {
                return typeEnum;
            }
        }
        return TEXT;
    }
}
