// Stand-in for the Kingdee platform's OperationColumn: a grid column of row operations.
package kd.bos.form.control;

public class OperationColumn extends Control {

    public OperationColumn(String key) {
        super(key);
    }
}
