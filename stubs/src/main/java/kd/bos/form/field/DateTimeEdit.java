// Stand-in for the Kingdee platform's DateTimeEdit: the control of a date and time field.
package kd.bos.form.field;

public class DateTimeEdit extends FieldEdit {
}
