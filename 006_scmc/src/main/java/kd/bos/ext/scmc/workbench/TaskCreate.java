/*
 * Once an operation's transaction ends, this registers an asynchronous call to a workbench task
 * creation service for the operated records. endOperationTransaction gathers their primary keys,
 * builds parameters and one tag per record, then hands them to execute. execute opens a new
 * distributed-transaction session on the entity's database route, registers the service, attaches
 * the tags and marks the call async. Failures are logged and rethrown as KDBizException.
 */
package kd.bos.ext.scmc.workbench;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.constant.Propagation;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

public class TaskCreate extends AbstractOpBizRuleAction {
    private static final Log logger = LogFactory.getLog(TaskCreate.class);

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // With no records, no session is opened.
        if (ArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        String entityTypeName = billEntityType.getName();
        String dbRouteKey = billEntityType.getDBRouteKey();
        String operationKey = e.getOperationKey();
        List<String> businessInfo = new ArrayList<>(dataEntities.length);
        List<Object> ids = new ArrayList<>(dataEntities.length);
        for (DynamicObject entity : dataEntities) {
            ids.add(entity.getPkValue());
            // Tag format is entityName#pk, e.g. type "x" with key 1001 gives "x#1001".
            businessInfo.add(entityTypeName + "#" + entity.getPkValue());
        }
        try {
            if (dataEntities.length > 0) {
                CommonParam param = new CommonParam();
                param.put("entitytype", entityTypeName);
                // Keys travel as a JSON array string, e.g. [1001,1002].
                param.put("ids", JSON.toJSONString(ids));
                param.put("operationKey", operationKey);
                logger.info("传递参数为: " + "id :" + JSON.toJSONString(ids)+ "entryTypeName :" + entityTypeName + "operationKey :" + operationKey);
                this.execute(dbRouteKey, businessInfo, param);
            }
        } catch (KDBizException ex) {
            logger.error("添加工作台任务异常KDBizException", ex);
            // Only the message is kept; the cause appears only in the log above.
            throw new KDBizException(ex.getMessage());
        } catch (Exception ex) {
            logger.error("添加工作台任务异常Exception", ex);
            throw new KDBizException(ex.getMessage());
        }
    }

    private void execute(String dbRoute, List<String> businessInfo, Param param) {
        // REQUIRES_NEW starts a separate session instead of joining the caller's.
        ECGlobalSession.begin("msbd_workbench_task", DBRoute.of(dbRoute), Propagation.REQUIRES_NEW);
        ECGlobalSession.register("mpscmm", "msbd", "WorkBenchTaskCreateService", param, "", (String) null);
        if (!CollectionUtils.isEmpty(businessInfo)) {
            ECGlobalSession.setBusinessType("WorkBenchTaskCreate");
            ECGlobalSession.setBusinessInfo(businessInfo);
        }
        // The registered service call runs asynchronously.
        ECGlobalSession.setAsync(true);
    }
}
