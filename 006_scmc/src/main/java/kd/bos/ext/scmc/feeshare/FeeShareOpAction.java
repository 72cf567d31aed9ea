/*
 * After an operation's transaction ends, hands the operated bills to the remote fee-share service
 * as a branch of an asynchronous distributed-transaction global session. doWfService turns the
 * entities into a JSON id list and one business-info string per bill. execute then begins a
 * combination-type session on the bill's database route, registers the service with those
 * parameters and switches the session to async. Any failure is logged and rethrown as a
 * KDBizException that carries only the message.
 */
package kd.bos.ext.scmc.feeshare;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.constant.GlobalSessionType;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

public class FeeShareOpAction extends AbstractOpBizRuleAction {
    private final static Log logger = LogFactory.getLog(FeeShareOpAction.class);

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e)
    {
        DynamicObject[] dataEntities = e.getDataEntities();
        doWfService(dataEntities, e.getOperationKey());
    }

    /**
     * With an empty array it only logs; otherwise any exception from execute, business or not,
     * reaches the caller as a new KDBizException.
     */
    private void doWfService(DynamicObject[] dataEntities, String operationKey)
    {
        logger.info("调用分摊服务info");
        final String entityTypeName = billEntityType.getName();
        final String dbRouteKey = billEntityType.getDBRouteKey();
        //业务信息：实体标识#单据id
        List<String> bussinesInfos=new ArrayList<>(dataEntities.length);

        List<Object> ids = new ArrayList<>(dataEntities.length);
        for (DynamicObject entity : dataEntities)
        {
            ids.add(entity.getPkValue());
            // Each entry joins the entity name and the key with '#', so entity name bill with key
            // 1001 gives bill#1001.
            bussinesInfos.add(entityTypeName + '#' + entity.getPkValue());
        }
        try
        {
            if (dataEntities.length>0){
                CommonParam param=new CommonParam();
                param.put("entitytype", entityTypeName);
                // The ids travel as a JSON array string, e.g. keys 1001 and 1002 become
                // [1001,1002].
                param.put("ids", JSONObject.toJSONString(ids));
                param.put("operationKey",operationKey);
                logger.info("传递参数为: id :"+JSONObject.toJSONString(ids)+"" +
                        "entryTypeName :"+entityTypeName+"" +
                        "operationKey :"+operationKey);

                execute("msmod_feeshare",
                        "msmod_feeshare_record",
                        "mpscmm",
                        "mscommon",
                        dbRouteKey,
                        "FeeShareService",
                        bussinesInfos,
                        param,null);
            }

        }
        catch (KDBizException ex) {
            logger.error("分摊异常KDBizException", ex);
            // The stack trace survives only in the log line above.
            throw new KDBizException(ex.getMessage());
        }
        catch (Exception ex)
        {
            logger.error("分摊异常Exception", ex);
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * begin must come first, since register and the business-type, business-info and async calls
     * act on the session it opens. bizId is null from the only caller.
     */
    private static void execute(String scenesCode,
                                String branchScenesCode,
                                String cloudId,
                                String appId,
                                String dbRoute,
                                String serviceName,
                                List<String> businessInfo,
                                Param param,String bizId)
            throws Exception
    {
        // 配置处理参数
        ECGlobalSession.begin(scenesCode, DBRoute.of(dbRoute), GlobalSessionType.COMBINATION);
        ECGlobalSession.register(cloudId, appId, serviceName, param,branchScenesCode,bizId);
        // Business type and info are attached only when at least one business string exists.
        if (!CollectionUtils.isEmpty(businessInfo))
        {
            ECGlobalSession.setBusinessType("FeeShareOpAction");
            ECGlobalSession.setBusinessInfo(businessInfo);
        }
        // 异步模式
        ECGlobalSession.setAsync(true);
    }
}
