// Stand-in for the Kingdee platform's BillOperationStatus: the state a bill is shown in.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW,
    EDIT,
    VIEW,
    SUBMIT,
    AUDIT
}
