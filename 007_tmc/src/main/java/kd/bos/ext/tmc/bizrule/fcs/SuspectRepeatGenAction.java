/*
 * Runs after a bill operation's transaction to start suspected-duplicate detection for the
 * operated bills. It collects their primary keys and looks up enabled fcs_suspectset
 * configurations for the entity and operation key. It then reads openmq from the first match:
 * false calls the suspectRepeatGen service directly, and true publishes the same data to the
 * fcs.inspect queue. With no matching configuration nothing happens.
 */
package kd.bos.ext.tmc.bizrule.fcs;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * 疑似重复校验检测Action
 */
public class SuspectRepeatGenAction extends AbstractOpBizRuleAction {
    private static Log logger = LogFactory.getLog(SuspectRepeatGenAction.class);
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // With no bills there is nothing to check, and returning here keeps the first-element
        // access below from failing.
        if (e.getDataEntities() == null || e.getDataEntities().length == 0) {
            logger.info("疑似重复校验的单据数为0");
            return;
        }
        List<Object> idList = Arrays.stream(e.getDataEntities()).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        // The entity name comes from the first bill only, so every bill in one call is treated as
        // that type.
        String targetEntity =  e.getDataEntities()[0].getDataEntityType().getName();
        String operationKey = e.getOperationKey();
        // The commas around the key make the like filter match whole entries: a checkop of
        // ",save,audit," matches audit but not aud.
        QFilter qFilter = new QFilter("checkop", "like", "%," + operationKey + ",%");
        qFilter.and("destentity.number", "=", targetEntity);
        qFilter.and("enable", "=", "1");
        DynamicObjectCollection suspectBills = QueryServiceHelper.query("fcs_suspectset", "openmq",qFilter.toArray());
        if (suspectBills.size() > 0) {
            // Only the first configuration row decides the dispatch mode, even when several rows
            // match.
            boolean openmq = (boolean) suspectBills.get(0).get("openmq");
            if (!openmq) {
                DispatchServiceHelper.invokeBizService("tmc", "fcs", "suspectRepeatService", "suspectRepeatGen", new Object[]{targetEntity, idList, operationKey, null});
            } else {
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("InspectType", "bizDeal");
                paramMap.put("idList",idList);
                paramMap.put("targetEntity",targetEntity);
                paramMap.put("operationKey",e.getOperationKey());
                MessagePublisher pub = MQFactory.get().createSimplePublisher("tmc", "fcs.inspect");
                try {
                    logger.info("------MQ Message Send------");
                    pub.publish(paramMap);
                } catch (Exception ex) {
                    // Publish failures are logged and not rethrown, so the operation still
                    // completes, and the finally block closes the publisher either way.
                    logger.info(ExceptionUtils.getExceptionStackTraceMessage(ex));
                    logger.info("------MQ Message Send Err------");
                } finally {
                    pub.close();
                }
            }
        }
    }
}
