// Stand-in for the Kingdee platform's runtime Plugin: a plug-in class an entity applies, in row order.
package kd.bos.entity.plugin;

/**
 * Keeps class name, row key and enabled flag; type and script number are write-only.
 */
public class Plugin {

    private String className;

    private int type;

    private String scriptNumber;

    private int rowKey;

    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setScriptNumber(String scriptNumber) {
        this.scriptNumber = scriptNumber;
    }

    public Integer getRowKey() {
        return rowKey;
    }

    public void setRowKey(int rowKey) {
        this.rowKey = rowKey;
    }
}
