/*
 * Scheduled entry that turns a parameter map into a ScheduleExecPlan. Type "1" means a manual run
 * and anything else an automatic one, and the "Id" value of each entry in intellSchemaidList is
 * collected in order. The list may arrive as a JSON string or as a list, and a null or empty map
 * or list ends the run without doing anything.
 */
package kd.bos.ext.tmc.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.ext.tmc.enums.ScheduleExecuteType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

public class TmcScheduleTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(TmcScheduleTask.class);

    @Override
    public void execute(RequestContext context, Map<String, Object> paramMap) throws KDException {
        logger.info("start TmcScheduleTask, param:{}", paramMap);
        if (paramMap == null || paramMap.isEmpty()) {
            return;
        }
        ScheduleExecuteType type = "1".equals(paramMap.get("type")) ? ScheduleExecuteType.MANUAL : ScheduleExecuteType.AUTO;
        List<Map<String,Object>> arra;
        // A JSON string is parsed into a list of maps; any other value is cast as it is.
        if(paramMap.get("intellSchemaidList") instanceof String){
            arra = (List<Map<String,Object>>)SerializationUtils.fromJsonString(String.valueOf(paramMap.get("intellSchemaidList")),List.class);
        }else{
            arra = (List<Map<String,Object>>) paramMap.get("intellSchemaidList");
        }
        if(Objects.isNull(arra) || arra.size() == 0){
            return;
        }
        List<Long> shemaidList = new ArrayList<>(arra.size());
        for (Map<String,Object> value: arra) {
            Long id = (Long) value.get("Id");
            shemaidList.add(id);
        }
        if(shemaidList.size() >0){
            // The plan receives the inherited taskId along with the scheme ids and the run type.
            ScheduleExecPlan plan = new ScheduleExecPlan(shemaidList, taskId, type);
            plan.scheduleExecute();
        }
    }
}
