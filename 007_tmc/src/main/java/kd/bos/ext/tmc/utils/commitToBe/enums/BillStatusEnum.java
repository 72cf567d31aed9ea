/*
 * Bill status codes; only the draft state, stored as code A, is defined.
 */
package kd.bos.ext.tmc.utils.commitToBe.enums;

/**
 * 单据状态
 */
public enum BillStatusEnum {
    /** 暂存 */
    SAVE("A");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
