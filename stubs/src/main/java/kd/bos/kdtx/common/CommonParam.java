// Stand-in for the Kingdee platform's CommonParam: a distributed-transaction parameter of named values.
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> implements Param {

    private static final long serialVersionUID = 1L;
}
