// Stand-in for the Kingdee platform's ConfirmTypes: the kind of confirmation asked before an operation.
package kd.bos.form;

public enum ConfirmTypes {
    Default,
    Delete
}
