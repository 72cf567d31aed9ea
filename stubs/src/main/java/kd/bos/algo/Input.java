// Stand-in for the Kingdee platform's Input: a source of rows for Algo.createDataSet.
package kd.bos.algo;

public interface Input {

    /** The rows of the source. */
    DataSet read();
}
