/*
 * Maps the operation codes save, enable, disable and delete to constants; a lookup by code returns
 * the matching constant, or null when no code matches.
 */
package kd.fi.fa.enums;

public enum BillParamOperateTypeEnum {

    SAVE("save"),

    ENABLE("enable"),

    DISABLE("disable"),

    DELETE("delete");

    private final String type;

    BillParamOperateTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Compares by exact, case-sensitive match against each constant's code; a null argument
     * matches nothing.
     */
    public static BillParamOperateTypeEnum getEnumByOperateType(String operateType) {
        BillParamOperateTypeEnum[] typeEnums = BillParamOperateTypeEnum.values();
        for (BillParamOperateTypeEnum typeEnum : typeEnums) {
            if (typeEnum.getType()
                    .equals(operateType)) {
                return typeEnum;
            }
        }
        return null;
    }
}
