// Stand-in for the Kingdee platform's MessageBoxResult: the button the user pressed.
package kd.bos.form;

public enum MessageBoxResult {
    Yes,
    No,
    Cancel
}
