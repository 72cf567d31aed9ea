// Stand-in for the Kingdee platform's distributed-transaction Param: what is handed to a registered service.
package kd.bos.kdtx.common;

import java.io.Serializable;

public interface Param extends Serializable {
}
