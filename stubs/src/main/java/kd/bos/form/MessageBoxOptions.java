// Stand-in for the Kingdee platform's MessageBoxOptions: the buttons of a confirmation.
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel,
    YesNo,
    None,
    OK
}
