// Stand-in for the Kingdee platform's TimeEdit: the control of a time field.
package kd.bos.form.field;

public class TimeEdit extends FieldEdit {
}
