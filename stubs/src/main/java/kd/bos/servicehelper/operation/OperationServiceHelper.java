// Stand-in for the Kingdee platform's OperationServiceHelper: runs an operation of an entity on bills by id.
// The real pipeline is the platform's: the request is kept (getCalls) and a successful OperationResult for the
// ids given, with the stored bills' numbers, is answered ("save" first saves the objects given to the store),
// unless the host registered the operation's pipeline (registerOperation).
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {

    private static final List<OperateCall> CALLS = new CopyOnWriteArrayList<>();

    private static final Map<String, OperationHandler> HANDLERS = new ConcurrentHashMap<>();

    /**
     * The host's pipeline of an operation of an entity (in tests: the test's), run for the calls of that operation
     * instead of answering success; reset forgets it.
     */
    public static void registerOperation(String entityNumber, String operationKey, OperationHandler handler) {
        HANDLERS.put(entityNumber + "/" + operationKey, handler);
    }

    /** An operation's pipeline: the ids, and the data entities when the caller gave them (else null). */
    public interface OperationHandler {
        OperationResult execute(Object[] ids, DynamicObject[] dataEntities, OperateOption option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids,
                                                 OperateOption option) {
        CALLS.add(new OperateCall(operationKey, entityNumber, ids, option));
        OperationHandler handler = HANDLERS.get(entityNumber + "/" + operationKey);
        if (handler != null) {
            return handler.execute(ids, null, option);
        }
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        result.setBillCount(ids.length);
        result.getSuccessPkIds().addAll(Arrays.asList(ids));
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        String billNo = type instanceof BillEntityType ? ((BillEntityType) type).getBillNo() : null;
        if (billNo != null) {
            for (DynamicObject bill : BusinessDataServiceHelper.load(entityNumber, billNo,
                    new QFilter("id", "in", ids).toArray())) {
                result.getBillNos().put(bill.getPkValue().toString(), bill.getString(billNo));
            }
        }
        return result;
    }

    /**
     * Runs an operation on the data entities given ("save": saved to the store first): recorded like the others,
     * answered for their ids.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        OperationHandler handler = HANDLERS.get(entityNumber + "/" + operationKey);
        if (handler == null && "save".equals(operationKey)) {
            SaveServiceHelper.save(dataEntities);
        }
        Object[] ids = new Object[dataEntities.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = dataEntities[i].getPkValue();
        }
        if (handler != null) {
            CALLS.add(new OperateCall(operationKey, entityNumber, ids, option));
            return handler.execute(ids, dataEntities, option);
        }
        return executeOperate(operationKey, entityNumber, ids, option);
    }

    /** The requests so far, oldest first. */
    public static List<OperateCall> getCalls() {
        return new ArrayList<>(CALLS);
    }

    public static void reset() {
        CALLS.clear();
        HANDLERS.clear();
    }

    /** One request of an operation. */
    public static class OperateCall {
        public final String operationKey;
        public final String entityNumber;
        public final Object[] ids;
        public final OperateOption option;

        OperateCall(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
            this.operationKey = operationKey;
            this.entityNumber = entityNumber;
            this.ids = ids;
            this.option = option;
        }
    }
}
