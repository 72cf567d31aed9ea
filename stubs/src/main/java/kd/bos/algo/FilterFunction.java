// Stand-in for the Kingdee platform's FilterFunction: keeps the rows of a DataSet it answers true for.
package kd.bos.algo;

import java.io.Serializable;

public abstract class FilterFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract boolean test(Row row);
}
