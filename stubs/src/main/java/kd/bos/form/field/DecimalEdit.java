// Stand-in for the Kingdee platform's DecimalEdit: the control of a decimal field.
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
}
