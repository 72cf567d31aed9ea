/*
 * After an operation's transaction, a task run with the request context builds one map per
 * affected bill (operation key, id, entity name, bill number) and sends the maps as JSON to the
 * tmc fcs tmcSubscribeService subscribe method in batches of up to 500.
 */
package kd.bos.ext.tmc.bizrule.fbd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * 订阅更新消息
 *
 */
public class TmcSubsribeAction extends AbstractOpBizRuleAction {


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        ThreadPools.executeOnceIncludeRequestContext("TmcSubsribeAction", () ->{
            List<Map<String, Object>> subsribeBeans = new ArrayList<>();
            for(DynamicObject dataEntity : e.getDataEntities()){
                Map<String, Object> map = new HashMap<>(8);
                map.put("operatekey", e.getOperationKey());
                map.put("billid", dataEntity.getLong("id"));
                map.put("entityname", dataEntity.getDataEntityType().getName());
                // The bill-number field name comes from the BillEntityType, so every entity must
                // be of a bill type or the cast fails.
                String billNoProp = ((BillEntityType)dataEntity.getDynamicObjectType()).getBillNo();
                map.put("billno", dataEntity.getString(billNoProp));
                subsribeBeans.add(map);
                //每满500条提交一次
                if(subsribeBeans.size() == 500){
                    DispatchServiceHelper.invokeBizService("tmc",
                            "fcs", "tmcSubscribeService", "subscribe", new Object[]{SerializationUtils.toJsonString(subsribeBeans)});
                    // For example, 1200 bills give sends of 500 and 500 here, then 200 below.
                    subsribeBeans.clear();
                }
            }
            // Skipped when the count is zero or an exact multiple of 500, so no empty list is
            // sent.
            if(subsribeBeans.size() > 0){
                DispatchServiceHelper.invokeBizService("tmc",
                        "fcs", "tmcSubscribeService", "subscribe", new Object[]{SerializationUtils.toJsonString(subsribeBeans)});
            }
        });
    }
}
