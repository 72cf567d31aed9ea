// Stand-in for the Kingdee platform's Field: a named, typed column of a DataSet.
package kd.bos.algo;

public class Field {

    private final String name;

    private final DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }
}
