// Stand-in for the Kingdee platform's BFTrackerEngine: the BOTP write-back engine of an operation. Writing back
// to the upstream bills is the platform's; the stand-in keeps what it is given (the entity, operation type,
// option, the fields asked for, the bills to write back) and the steps it is asked for, in order, for the host
// to read back (getEngines).
package kd.bos.service.botp.track;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class BFTrackerEngine {

    private static final List<BFTrackerEngine> ENGINES = new CopyOnWriteArrayList<>();

    public final MainEntityType entityType;
    public final BFTrackerOpType opType;
    public final OperateOption option;
    public final List<DynamicObject> bills = new ArrayList<>();
    public final List<String> steps = new ArrayList<>();

    public BFTrackerEngine(MainEntityType entityType, BFTrackerOpType opType, Map<String, Object> operateMeta,
                           Object operationContext, OperateOption option) {
        this.entityType = entityType;
        this.opType = opType;
        this.option = option;
        ENGINES.add(this);
    }

    public void preparePropertys(Object[] ids, List<String> fieldKeys) {
        steps.add("preparePropertys");
    }

    public void execute(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            bills.add(dataEntity);
        }
        steps.add("execute");
    }

    public void saveBeforeTrans() {
        steps.add("saveBeforeTrans");
    }

    public void saveTrans() {
        steps.add("saveTrans");
    }

    public void saveAfterTrans() {
        steps.add("saveAfterTrans");
    }

    public void saveFinally() {
        steps.add("saveFinally");
    }

    public void rollbackSave() {
        steps.add("rollbackSave");
    }

    public void release() {
        steps.add("release");
    }

    /** The engines made so far, oldest first. */
    public static List<BFTrackerEngine> getEngines() {
        return new ArrayList<>(ENGINES);
    }

    public static void reset() {
        ENGINES.clear();
    }
}
