// Stand-in for the Kingdee platform's OperationColItem: one operation shown in a row of an operation column.
package kd.bos.form.operatecol;

public class OperationColItem {

    private String operationKey;

    private boolean visible = true;

    private boolean locked;

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
