/*
 * Holds the field keys that a charge-against run reads on a bill. Every key is set to a fixed
 * default at construction and has only a getter, so every instance returns the same keys. Changing
 * a key means editing its initializer here.
 */
package kd.bos.ext.scmc.chargeagainst.util;

/**
 * 单据冲销涉及的字段标识
 */
public class CaModelField {

    /**
     * The entry collection key; WfRecordHelper iterates this entry to read settlement orgs.
     */
    private String billEntry = "billentry";
    private String comment = "comment";
    private String bizTime = "biztime";
    private String bookDate = "bookdate";
    private String isChargeOff = "ischargeoff";
    private String isChargeOffed = "ischargeoffed";
    private String isVirtualBill = "isvirtualbill";
    private String srcBillEntity = "srcbillentity";
    private String srcBillId = "srcbillid";
    private String srcbBillEntryId = "srcbillentryid";
    private String groupNumber = "mergegroupno";
    private String groupSeq = "mergegroupseq";

    public String getBillEntry() {
        return billEntry;
    }

    public String getComment() {
        return comment;
    }

    public String getBizTime() {
        return bizTime;
    }

    public String getBookDate() {
        return bookDate;
    }

    public String getIsChargeOff() {
        return isChargeOff;
    }

    public String getIsChargeOffed() {
        return isChargeOffed;
    }

    public String getIsVirtualBill() {
        return isVirtualBill;
    }

    public String getSrcBillEntity() {
        return srcBillEntity;
    }

    public String getSrcBillId() {
        return srcBillId;
    }

    public String getSrcbBillEntryId() {
        return srcbBillEntryId;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public String getGroupSeq() {
        return groupSeq;
    }
}
