// Stand-in for the Kingdee platform's BillEntityType: the entity type of a bill.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    private String billNo;

    public BillEntityType(String name) {
        super(name);
    }

    /** The field that holds the bill's number. */
    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    private String billStatus;

    /** The field that holds the bill's status (the host's, setBillStatus). */
    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    private String billType;

    /** The bill type field of the bill; the host sets it (setBillType), none by default. */
    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }
}
