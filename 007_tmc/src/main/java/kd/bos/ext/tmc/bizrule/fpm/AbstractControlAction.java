/*
 * Runs a remote budget-control "try" step at the end of an operation's transaction and ties it to
 * eventual-consistency services. endOperationTransaction takes the bills, builds an operation
 * label, picks a DB route key and dispatches to FpmControlRPCService with the subclass's control
 * type. The JSON reply becomes a ControlResult, and showMessage throws on any failure. Otherwise
 * the successful record ids are written to the local message table through
 * ControlLocalMessageManager, and a submit service is registered in a global EC session on the
 * same route. A commit listener is always added so that, if the transaction rolls back, a discard
 * session registers the rollback service for those same ids.
 */
package kd.bos.ext.tmc.bizrule.fpm;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.model.ControlResult;
import kd.bos.ext.tmc.model.ResultCode;
import kd.bos.ext.tmc.utils.SerializeUtil;
import kd.bos.ext.fi.bei.util.EmptyUtil;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.DtxFactory;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * @Description 控制基础动作类
 */
public abstract class AbstractControlAction extends AbstractOpBizRuleAction {

    /**
     * Instance state is written in endOperationTransaction and read later by the rollback
     * listener, so these fields link the two steps.
     */
    private DynamicObject[] selectBills = null;

    private String opName = null;

    private Log logger = LogFactory.getLog(AbstractOpBizRuleAction.class);

    private String routeKey;

    protected static final String TRY_CONTROL = "tryControl";

    /**
     * Holds the ids the try step reported as successful. It stays unset if the call returned null
     * or threw first, and in that case the rollback listener does nothing.
     */
    private List<Long> ctrRecordList;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        // Loads every field of the bill entity, so the bills passed whole to the remote service
        // are fully populated.
        fields.addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        try {
            selectBills = e.getDataEntities();
            //取到op的key和name
            opName = String.format("%s-%s", operateMeta.get("key"), ((Map<String, String>) operateMeta.get("name")).get("zh_CN"));
            // The route already written in the current transaction wins, and the first bill's
            // entity route is used only when that is empty.
            routeKey = TX.getWrittenRouteKey();
            //获取当前事务的routeKey
            if (EmptyUtil.isEmpty(routeKey) && Objects.nonNull(selectBills) && selectBills.length > 0) {
                routeKey = selectBills[0].getDataEntityType().getDBRouteKey();
            }
            // The remote call receives the bills, the route, the label, the one-letter control
            // type and TRY_CONTROL, in that order.
            Object jsonStr = DispatchServiceHelper.invokeBizService("tmc", "fpm", "FpmControlRPCService",
                    "dispatch", new Object[]{selectBills, routeKey, opName, this.getControlType(), TRY_CONTROL});
            // A null reply returns before any ids are recorded or registered. The finally block
            // still adds the listener.
            if (Objects.isNull(jsonStr)) {
                logger.info("{}:预处理返还对象为空", this.getControlType());
                return;
            }
            ControlResult result = SerializeUtil.deserialize(jsonStr.toString(), ControlResult.class);
            // Must run before the ids are kept: any error or per-bill failure throws here, so ids
            // are recorded only when every bill passed.
            showMessage(result);
            this.ctrRecordList = result.getSuccessIdList();
            // 执行到此处，说明预处理执行成功，增加本地事务记录
            logger.info("{}：预处理操作执行成功，准备注册最终一致性服务。。。", this.getControlType());

            ControlLocalMessageManager localMsgMgr = ControlLocalMessageManager.getInstance();
            // The entity name comes from the first bill, so at least one bill must be present by
            // this point.
            String entityName = e.getDataEntities()[0].getDataEntityType().getName();
            if (Objects.nonNull(ctrRecordList) && ctrRecordList.size() > 0) {
                localMsgMgr.insertLocalTXRecord(routeKey, entityName, ctrRecordList);
                CommonParam param = new CommonParam();
                param.put("ctrRecordList", ctrRecordList);
                // Starts the "fpm_control" global session on the same route as the local records,
                // then registers the submit service with the same id list.
                ECGlobalSession.begin("fpm_control", DBRoute.of(routeKey), true);
                ECGlobalSession.register("tmc", "fpm", "FpmControlSubmitService", param);
            }
            logger.info("{}：最终一致性服务组成成功。。。", ctrRecordList);
        } finally {
            // Running in finally means the rollback listener is registered even when dispatch or
            // showMessage throws.
            addRollBackListener();
        }
    }

    private void addRollBackListener() {
        TX.addCommitListener(new CommitListener() {
            /**
             * 事务回滚后在新事务中注册控制记录的回滚服务
             */
            @Override
            public void onRollbacked() {
                logger.info("预处理步骤执行失败，准备回滚:{}。。。。", ctrRecordList);
                if (ctrRecordList != null && ctrRecordList.size() > 0) {
                    // The original transaction has already rolled back, so the discard session is
                    // registered in a new transaction. Any throwable marks that transaction for
                    // rollback and is rethrown.
                    try (TXHandle tx = TX.requiresNew()) {
                        try {
                            ECSession session = DtxFactory.createEC("fpm_control_discard");
                            session.setDbRoute(DBRoute.of(routeKey));
                            CommonParam param = new CommonParam();
                            param.put("ctrRecordList", ctrRecordList);
                            session.register("tmc", "fpm", "FpmControlRollBackService", param);
                        } catch (Throwable e) {
                            tx.markRollback();
                            throw e;
                        }
                    }
                }
            }
        });
    }


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
    }

    /**
     * 为控制策略返回的结果弹出对应提示信息
     *
     * @param controlResult
     * @throws KDBizException
     */
    protected void showMessage(ControlResult controlResult) throws KDBizException {
        // An ERROR code means the whole call failed, and its single message is raised.
        if (controlResult.getCode() == ResultCode.ERROR) {
            logger.info("{}:执行结果为失败状态,异常信息：{}", this.getControlType(), controlResult.getErrMsg());
            throw new KDBizException(controlResult.getErrMsg());
        }
        Map<Long, String> errIdMsgInfo = controlResult.getErrIdMsgInfo();
        logger.info("执行部分成功或全部成功。。。。");
        if (errIdMsgInfo != null && !errIdMsgInfo.isEmpty()) {
            // Joins the messages for the failed ids, e.g. two failures "A" and "B" become
            // "A;\r\nB", in the map's iteration order.
            String errMsg = errIdMsgInfo.entrySet().stream().map(o -> o.getValue()).collect(Collectors.joining(";\r\n"));
            throw new KDBizException(errMsg);
        }
        logger.info("{}:showMessage执行完毕", this.getControlType());
    }

    /**
     * Each subclass returns a one-letter code that the remote dispatch receives.
     */
    abstract String getControlType();

}
