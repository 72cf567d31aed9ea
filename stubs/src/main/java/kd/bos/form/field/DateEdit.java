// Stand-in for the Kingdee platform's DateEdit: the control of a date field.
package kd.bos.form.field;

public class DateEdit extends FieldEdit {
}
