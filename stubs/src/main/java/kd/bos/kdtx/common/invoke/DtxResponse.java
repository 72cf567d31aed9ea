// Stand-in for the Kingdee platform's DtxResponse: what an EC service answers.
package kd.bos.kdtx.common.invoke;

import java.io.Serializable;

public class DtxResponse implements Serializable {

    private static final long serialVersionUID = 1L;
}
