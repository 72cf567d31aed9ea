// Stand-in for the Kingdee platform's OperationStatus: the state a form opens in.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW,
    EDIT,
    VIEW;

    /** The status's value in a form url. */
    public int getValue() {
        return ordinal();
    }
}
