/*
 * Lists the operations passed to write-back plugins, each paired with the lower-case string used
 * at the service boundary. getOperation turns that string back into a constant.
 */
package kd.bos.ext.fi.ai;

/**
 * 凭证相关业务操作（回写单据时传给回写插件）
 */
public enum VoucherOperation {

    /** 生成凭证 */
    Create("create"),
    /** 删除凭证 */
    Delete("delete"),
    /** 提交凭证 */
    Submit("submit"),
    /** 转入下月 */
    TransBookdate("transbookdate"),
    /** 取消转入下月 */
    BackTransBookdate("backtransbookdate");

    public final String value;

    VoucherOperation(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 按操作值取业务操作，无对应操作时返回null
     */
    public static VoucherOperation getOperation(String value) {
        // Linear search over the constants. Matching is case-sensitive, and a null argument
        // matches nothing, so it returns null.
        for (VoucherOperation operation : values()) {
            if (operation.value.equals(value)) {
                return operation;
            }
        }
        return null;
    }
}
