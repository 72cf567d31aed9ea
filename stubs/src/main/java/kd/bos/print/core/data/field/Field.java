// Stand-in for the Kingdee platform's print Field: a value of a print data row.
package kd.bos.print.core.data.field;

public class Field {

    private Object value;

    public Field() {
    }

    public Field(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
