// Stand-in for the Kingdee platform's AfterDoOperationEventArgs: an operation (the source) has run.
package kd.bos.form.events;

import java.util.EventObject;

public class AfterDoOperationEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    public AfterDoOperationEventArgs(Object source) {
        super(source);
    }

    private String operateKey;

    private kd.bos.entity.operate.result.OperationResult operationResult;

    /** The operation of the key has run with the result. */
    public AfterDoOperationEventArgs(Object source, String operateKey,
                                     kd.bos.entity.operate.result.OperationResult operationResult) {
        super(source);
        this.operateKey = operateKey;
        this.operationResult = operationResult;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public kd.bos.entity.operate.result.OperationResult getOperationResult() {
        return operationResult;
    }
}
