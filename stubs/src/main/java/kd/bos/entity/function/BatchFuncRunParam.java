// Stand-in for the Kingdee platform's BatchFuncRunParam: the parameter values of one call in a batch.
package kd.bos.entity.function;

public class BatchFuncRunParam {

    private final Object[] funcParamVals;

    public BatchFuncRunParam(Object... funcParamVals) {
        this.funcParamVals = funcParamVals;
    }

    public Object[] getFuncParamVals() {
        return funcParamVals;
    }
}
