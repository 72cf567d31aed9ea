/*
 * Carries one parameter change through a confirmation dialog: the property name with its new and
 * old values, all as strings.
 */
package kd.bos.ext.fi.cal.common.model;

/**
 * 确认框回传的参数修改：参数标识、新值、旧值（以JSON随确认框传递）
 */
public class CustomValue {
    private String propertyName;
    private String newValue;
    private String oldValue;

    /**
     * The no-argument constructor lets JSON deserialization create the object before filling it
     * through the setters.
     */
    public CustomValue() {
    }

    /**
     * Arguments run name, new value, old value; swapping the last two reverses the recorded
     * change.
     */
    public CustomValue(String propertyName, String newValue, String oldValue) {
        this.propertyName = propertyName;
        this.newValue = newValue;
        this.oldValue = oldValue;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    public String getOldValue() {
        return oldValue;
    }

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }
}
