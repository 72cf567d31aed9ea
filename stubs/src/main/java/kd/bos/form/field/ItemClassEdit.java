// Stand-in for the Kingdee platform's ItemClassEdit: a base data field whose entity is chosen by another field.
package kd.bos.form.field;

public class ItemClassEdit extends BasedataEdit {
}
