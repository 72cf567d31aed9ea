/*
 * Operation-service base class that drives a BFTrackerEngine through every stage of an operation's
 * lifecycle. needWbPks is filled during field preparation or, failing that, just before the
 * transaction; only bills in that set are passed to the engine. The engine is then driven in this
 * order: execute and saveBeforeTrans, saveTrans from executeOperate, saveFinally after the
 * transaction, and saveAfterTrans once callOperation returns. rollbackSave and release mirror the
 * base class's rollback and release. Every hook uses the engine created in initialize, so
 * initialize must run first.
 */
package kd.bos.ext.scmc.changemodel.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.scmc.changemodel.helper.ChangeModelHelper;
import kd.bos.service.botp.track.BFTrackerEngine;
import kd.bos.service.botp.track.BFTrackerOpType;
import kd.bos.service.operation.EntityOperateService;

/**
 * @description 操作服务基类，在操作过程中对需反写的单据调用反写引擎
 */
public class WriteBackOpServise extends EntityOperateService {

    /**
     * 本次需反写的单据
     */
    protected Set needWbPks = new HashSet<>();

    /**
     * Created in initialize and shared by every later lifecycle hook.
     */
    private BFTrackerEngine trankerEngine;

    /**
     * The engine is built with the Save operation type, so upstream and downstream links are
     * analysed as for a save, whatever this operation's key is.
     */
    @Override
    public void initialize(final MainEntityType entityType, final String operationKey, final DynamicObject[] dataEntities) {
        // 初始化
        super.initialize(entityType, operationKey, dataEntities);

        // 初始化反写引擎，按保存操作分析上下游
        trankerEngine = new BFTrackerEngine(billEntityType, BFTrackerOpType.Save, operateMetaMap, getOperationContext(),
                getOption());
    }

    /**
     * 预加载字段，并加载反写引擎需要的字段
     */
    @Override
    protected void preparePropertys(final Object[] ids, List<String> fieldKeys) {

        super.preparePropertys(ids, fieldKeys);
        // With no ids, needWbPks keeps its previous value, and beforeCallOperationTransaction
        // recomputes it if that value is empty.
        if (ids != null && ids.length > 0) {
            // 获取本次需反写的单据
            needWbPks = ChangeModelHelper.getNeedWBBills(this.billEntityType.getName(), new HashSet<>(Arrays.asList(ids)));

            // 反写引擎需要用到的字段
            if(needWbPks != null && needWbPks.size()>0)
                trankerEngine.preparePropertys(needWbPks.toArray(), fieldKeys);
        }
    }

    @Override
    protected void beforeCallOperationTransaction(DynamicObject[] objs) {
        super.beforeCallOperationTransaction(objs);

        // 对需反写的单据调用反写引擎
        if (objs == null) {
            return;
        }

        // This is a fallback for when field preparation found no bills to write back or was never
        // given ids.
        if (needWbPks == null || needWbPks.size() == 0) {
            // 获取本次需反写的单据
            Set ids = new HashSet<>(objs.length);
            for (DynamicObject obj : objs) {
                ids.add(obj.getPkValue());
            }
            needWbPks = ChangeModelHelper.getNeedWBBills(this.billEntityType.getName(), ids);
        }

        if (needWbPks != null && needWbPks.size() > 0) {
            List<DynamicObject> bills = new ArrayList<>();
            for (DynamicObject bill : objs) {
                // Only the bills that need write-back reach the engine; for example, five bills
                // with two in the set pass an array of two.
                if (needWbPks.contains(bill.getPkValue())) {
                    bills.add(bill);
                }
            }

            trankerEngine.execute(bills.toArray(new DynamicObject[0]));
            // The engine's pre-transaction save runs right after it has analysed the selected
            // bills.
            trankerEngine.saveBeforeTrans();
        }
    }

    /**
     * There is no call to the base method. Subclasses call super first so that the engine's
     * saveTrans precedes their own changes.
     */
    protected void executeOperate(DynamicObject[] dynamicObjects) {

        trankerEngine.saveTrans();

    }

    @Override
    protected DynamicObject[] callOperation(final DynamicObject[] objs) {
        // super.callOperation runs the full operation, including the transaction, before the
        // after-transaction save below.
        DynamicObject[] objects = super.callOperation(objs);

        // 事务完成后保存反写结果
        trankerEngine.saveAfterTrans();
        return objects;
    }

    @Override
    protected void callOperationTransaction(DynamicObject[] objs) throws Exception {
        super.callOperationTransaction(objs);

        // This is reached only when the base transaction returns normally; an exception skips
        // saveFinally.
        trankerEngine.saveFinally();
    }


    @Override
    protected void release() {

        super.release();

        // The engine is released after the base class's resources.
        trankerEngine.release();
    }

    @Override
    protected void rollback(DynamicObject[] objs, Exception ex) {
        super.rollback(objs, ex);

        // This undoes the engine's saves after the base rollback has run.
        trankerEngine.rollbackSave();
    }
}
