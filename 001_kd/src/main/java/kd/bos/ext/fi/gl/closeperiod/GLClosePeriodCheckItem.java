/*
 * Lists the general-ledger close checks; each names the entity GlClosePeriodUtil loads and the
 * label used in result messages. Two checks share gl_voucher and are told apart only by the
 * constant.
 */
package kd.bos.ext.fi.gl.closeperiod;

/**
 * 总账结账检查项：检查的实体及检查项名称
 */
public enum GLClosePeriodCheckItem {
    /** 检查账簿是否设置启用期间 */
    EXISTS_STARTPERIOD("gl_accountbook", "账簿启用期间"),
    /** 检查凭证是否过账 */
    VOUCHERPOST("gl_voucher", "凭证过账"),
    /** 检查凭证是否摊销 */
    VOUCHERAMORT_STATUS("gl_voucheramort", "凭证摊销"),
    /** 检查凭证表分录的数据正确性 */
    VOUCHER_CONSISTENT("gl_voucher", "凭证借贷平衡");

    private final String entityNumber;
    /**
     * The label is a fixed literal inserted into messages without translation.
     */
    private final String itemName;

    GLClosePeriodCheckItem(String entityNumber, String itemName) {
        this.entityNumber = entityNumber;
        this.itemName = itemName;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getItemName() {
        return itemName;
    }
}
