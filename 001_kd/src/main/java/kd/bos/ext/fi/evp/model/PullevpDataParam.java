/*
 * Holds the inputs of a pull request: a bill type string, an accounting organisation id, and two
 * id sets, one for bills and one for vouchers, each with a plain getter and setter and no checks.
 */
package kd.bos.ext.fi.evp.model;

import java.util.Set;

public class PullevpDataParam {

    // 单据,凭证
    private String billType;
    // 单据id
    private Set<Long> billIds;
    // 核算组织id
    private Long accorgid;
    // 凭证id
    private Set<Long> voucherIds;

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    /**
     * The set is stored by reference, so the caller's later changes to it are visible through this
     * object; null stays null.
     */
    public Set<Long> getBillIds() {
        return billIds;
    }

    public void setBillIds(Set<Long> billIds) {
        this.billIds = billIds;
    }

    public Long getAccorgid() {
        return accorgid;
    }

    public void setAccorgid(Long accorgid) {
        this.accorgid = accorgid;
    }

    public Set<Long> getVoucherIds() {
        return voucherIds;
    }

    public void setVoucherIds(Set<Long> voucherIds) {
        this.voucherIds = voucherIds;
    }

    @Override
    public String toString() {
        return "PullevpDataParam [billType=" + billType + ", billIds=" + billIds + ", accorgid=" + accorgid
                + ", voucherIds=" + voucherIds + "]";
    }

}
