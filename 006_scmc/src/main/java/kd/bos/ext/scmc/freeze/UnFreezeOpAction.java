/*
 * After an operation's transaction ends, asks the remote UnFreezeECService to unfreeze the
 * operated bills as a synchronous branch of a distributed-transaction global session. process
 * reads each bill's key through the entity type's primary-key property and builds the JSON id
 * list, the business-info strings and a parameter set that includes the request trace id. execute
 * then joins the current distributed-transaction session if one with a transaction id exists, or
 * begins a new one otherwise. Failures are logged by message and rethrown unchanged.
 */
package kd.bos.ext.scmc.freeze;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.KdtxRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.context.DtxContext;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.ArrayUtils;

public class UnFreezeOpAction extends AbstractOpBizRuleAction {
    private static final Log log = LogFactory.getLog(UnFreezeOpAction.class);

    private static final String SCENES_CODE = "msmod_unfreeze_mservice";
    private static final String CLOUD_ID = "mpscmm";
    private static final String APP_ID = "mscommon";

    private static final String SERVICE_NAME = "UnFreezeECService";

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] entities = e.getDataEntities();
        // A null or empty array returns early, which also guarantees that entities[0] exists in
        // process.
        if (ArrayUtils.isEmpty(entities)) {
            return;
        }
        process(entities, e.getOperationKey());
    }

    private void process(DynamicObject[] entities, String operationKey) {
        String entityNumber = billEntityType.getName();
        // These ids only feed the log line. The cast requires every primary key to be a Long, and
        // a failed cast throws before the try block, so nothing is logged.
        List<Long> ids = Stream.of(entities).map(item -> (Long)item.getPkValue()).collect(Collectors.toList());
        log.info("单据标识:{},单据id:{},操作编码:{}",entityNumber,ids,operationKey);
        try {
            // The entity type comes from the first entity and is taken to cover the whole array.
            // Its primary-key property name drives the getLong reads below.
            BillEntityType entityType = (BillEntityType) entities[0].getDataEntityType();
            String entityTypeStr = entityType.getName();
            String idKey = entityType.getPrimaryKey().getName();

            List<Long> billIds = new ArrayList<>(entities.length);
            List<String> businessInfoList = new ArrayList<>(entities.length);

            for (DynamicObject entity : entities) {
                long id = entity.getLong(idKey);
                billIds.add(id);
                businessInfoList.add(entityTypeStr + '#' + id);
            }

            CommonParam param = new CommonParam();
            param.put("entityNumber", entityType.getName());
            param.put("ids", SerializationUtils.toJsonString(billIds));
            param.put("operationKey", operationKey);
            // The current request's trace id travels with the parameters to the service.
            param.put("traceId", RequestContext.get().getTraceId());

            // The branch scenes code and bizId are passed as null. This execute takes serviceName
            // before dbRoute.
            execute(SCENES_CODE, null, CLOUD_ID, APP_ID, SERVICE_NAME, billEntityType.getDBRouteKey(), businessInfoList,
                    param, null);
        } catch (KDException ex) {
            // Only the message is logged, and the same exception is rethrown unchanged.
            log.error("解冻服务异常KDException", ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            log.error("解冻服务异常Exception", ex.getMessage());
            throw ex;
        }
    }

    private void execute(String scenesCode, String branchScenesCode, String cloudId, String appId, String serviceName,
                         String dbRoute, List<String> businessInfo, Param param, String bizId) throws KDException {
        ECSession session = DtxContext.getDtxSession();
        // 当前没有分布式事务会话时开启新的全局会话
        if (session == null || StringUtils.isEmpty(KdtxRequestContext.get().getXid()))
        {
            ECGlobalSession.begin(scenesCode, DBRoute.of(dbRoute));
            ECGlobalSession.setBusinessType("UnFreezeOpAction");
            ECGlobalSession.setBusinessInfo(businessInfo);
        }

        ECGlobalSession.register(cloudId, appId, serviceName, param, branchScenesCode, bizId);
        // Unlike the fee-share action, this branch is always registered as synchronous.
        ECGlobalSession.setAsync(false);
    }
}
