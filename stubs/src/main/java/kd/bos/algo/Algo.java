// Stand-in for the Kingdee platform's Algo: makes in-memory DataSets.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class Algo {

    private final String algoKey;

    private Algo(String algoKey) {
        this.algoKey = algoKey;
    }

    public static Algo create(String algoKey) {
        return new Algo(algoKey);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    /** The rows of all the inputs, one after the other, with the fields of the first. */
    public DataSet createDataSet(Input[] inputs) {
        RowMeta rowMeta = null;
        List<Object[]> rows = new ArrayList<>();
        for (Input input : inputs) {
            DataSet dataSet = input.read();
            if (rowMeta == null) {
                rowMeta = dataSet.getRowMeta();
            }
            for (Row row : dataSet) {
                rows.add(row.values());
            }
        }
        return new DataSet(rowMeta == null ? new RowMeta(new Field[0]) : rowMeta, rows);
    }
}
