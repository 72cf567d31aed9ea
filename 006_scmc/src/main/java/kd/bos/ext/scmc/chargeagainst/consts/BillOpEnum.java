/*
 * Lists charge-against bill operations in declaration order: save, submit, audit. opKey is the
 * operation key that CaLogVo uses to label the ids that succeeded.
 */
package kd.bos.ext.scmc.chargeagainst.consts;

/**
 * 冲销单据生成后依次执行的操作：保存、提交、审核
 */
public enum BillOpEnum {

    SAVE("save", "保存"),
    SUBMIT("submit", "提交"),
    AUDIT("audit", "审核");

    private final String opKey;

    private final String opName;

    BillOpEnum(String opKey, String opName) {
        this.opKey = opKey;
        this.opName = opName;
    }

    public String getOpKey() {
        return opKey;
    }

    public String getOpName() {
        return opName;
    }
}
