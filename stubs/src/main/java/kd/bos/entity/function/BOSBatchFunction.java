// Stand-in for the Kingdee platform's BOSBatchFunction: a formula function the host calls once for many parameter sets.
package kd.bos.entity.function;

import java.util.Map;
import java.util.Set;

public interface BOSBatchFunction {

    Map<BatchFuncRunParam, Object> batchCall(Set<BatchFuncRunParam> param);
}
