// Stand-in for the Kingdee platform's TextEdit: the control of a text field.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
