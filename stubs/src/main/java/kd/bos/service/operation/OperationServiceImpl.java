// Stand-in for the Kingdee platform's OperationServiceImpl: the entry of the server operations. The real
// pipeline is the platform's: localInvokeOperation keeps the request (getCalls) and answers a successful
// OperationResult for the bills given.
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceImpl {

    private static final List<Object[]> CALLS = new CopyOnWriteArrayList<>();

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities,
                                                OperateOption option) {
        CALLS.add(new Object[]{operationKey, dataEntities, option});
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }

    /** The requests so far, oldest first: operation key, bills, option. */
    public static List<Object[]> getCalls() {
        return new ArrayList<>(CALLS);
    }

    public static void reset() {
        CALLS.clear();
    }
}
