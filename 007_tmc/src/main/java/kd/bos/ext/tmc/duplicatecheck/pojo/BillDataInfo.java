/*
 * Mutable record for one source-bill entry and the target entry it relates to: bill numbers, IDs,
 * entry IDs, the source total and pushed amounts, and the target's tPusedAmount and
 * oldtPusedAmount. setInfo carries the DuplicateSetInfo rule these values belong to.
 */
package kd.bos.ext.tmc.duplicatecheck.pojo;

import java.math.BigDecimal;

public class BillDataInfo {

    /**
     * Starts as an empty DuplicateSetInfo, so getSetInfo is non-null unless null is set; its
     * getKey still throws until sType and tType are filled.
     */
    private DuplicateSetInfo setInfo = new DuplicateSetInfo();

    private String sBillNo;

    private Long sId;

    private Long sEntryId;

    //源单总金额
    private BigDecimal sTotalAmount;

    //源单下推总金额
    private BigDecimal sPushAmount;

    private String tBillNo;

    private Long tId;

    private Long tEntryId;

    /**
     * No initializer, so this stays null until set, unlike oldtPusedAmount.
     */
    private BigDecimal tPusedAmount;

    /**
     * Starts at zero rather than null, so it can be used in BigDecimal arithmetic before any
     * setter runs; passing null to setOldtPusedAmount undoes that.
     */
    private BigDecimal oldtPusedAmount = new BigDecimal(0);

    public DuplicateSetInfo getSetInfo() {
        return setInfo;
    }

    public void setSetInfo(DuplicateSetInfo setInfo) {
        this.setInfo = setInfo;
    }

    public String getsBillNo() {
        return sBillNo;
    }

    public void setsBillNo(String sBillNo) {
        this.sBillNo = sBillNo;
    }

    public Long getsId() {
        return sId;
    }

    public void setsId(Long sId) {
        this.sId = sId;
    }

    public Long getsEntryId() {
        return sEntryId;
    }

    public void setsEntryId(Long sEntryId) {
        this.sEntryId = sEntryId;
    }

    public BigDecimal getsTotalAmount() {
        return sTotalAmount;
    }

    public void setsTotalAmount(BigDecimal sTotalAmount) {
        this.sTotalAmount = sTotalAmount;
    }

    public BigDecimal getsPushAmount() {
        return sPushAmount;
    }

    public void setsPushAmount(BigDecimal sPushAmount) {
        this.sPushAmount = sPushAmount;
    }

    public String gettBillNo() {
        return tBillNo;
    }

    public void settBillNo(String tBillNo) {
        this.tBillNo = tBillNo;
    }

    public Long gettId() {
        return tId;
    }

    public void settId(Long tId) {
        this.tId = tId;
    }

    public Long gettEntryId() {
        return tEntryId;
    }

    public void settEntryId(Long tEntryId) {
        this.tEntryId = tEntryId;
    }

    public BigDecimal gettPusedAmount() {
        return tPusedAmount;
    }

    public void settPusedAmount(BigDecimal tPusedAmount) {
        this.tPusedAmount = tPusedAmount;
    }

    public BigDecimal getOldtPusedAmount() {
        return oldtPusedAmount;
    }

    public void setOldtPusedAmount(BigDecimal oldtPusedAmount) {
        this.oldtPusedAmount = oldtPusedAmount;
    }
}
