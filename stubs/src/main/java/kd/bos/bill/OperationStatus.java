// Stand-in for the Kingdee platform's OperationStatus: the state a form opens in.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW,
    EDIT,
    VIEW
}
