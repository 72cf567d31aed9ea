/*
 * Runs a scheduled task flow. It rebuilds the flow entity from the serialized "taskflow"
 * parameter, works out which bill ids each task entry must process, and runs the entries one by
 * one through TaskExecutor. Forward flows start from the passed ids and hand each task's
 * successful ids to the next task, mapping them to the next entity when a task crosses bills.
 * Reverse flows first build one id list per task, stored last task first, by walking source and
 * target bill links. They run the flow's begin operation on the business entity either before the
 * tasks (down-to-up) or after them (up-to-down). The instance fields ids, relathion and the error
 * maps carry state between the private methods, which rely on execute having set them up in order.
 */
package kd.bos.ext.tmc.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.tmc.enums.TaskExecuteStatusEnum;
import kd.bos.ext.tmc.enums.TaskQueryDerictionEnum;
import kd.bos.ext.tmc.task.thread.TaskExecutor;
import kd.bos.ext.fi.bei.util.EmptyUtil;
import kd.bos.ext.tmc.utils.helper.TaskFlowHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 任务流：执行任务编排方案
 */
public class TaskExecuteImpl extends AbstractTask {

    private static final String TASKFLOW = "taskflow";
    /**
     * Working list of bill ids for the task about to run. execute, OperateExecute,
     * RevoperateExecute and executeTask all replace it, and executeTask replaces it with the ids
     * that succeeded.
     */
    private List<Long> ids = new ArrayList<>(10);

    /**
     * Bill number per failed bill id. It is refreshed from each task result in reverse runs and
     * read when detail logs are written.
     */
    private Map<Object, String> errorBillnoMap = new HashMap<>(16);
    /**
     * Pending failures in reverse runs, keyed by the executor's error key, whose text before the
     * first underscore is the bill id. Each value holds the task index and the message. Only the
     * first failure per key is kept, and the map is emptied each time a run of same-bill tasks is
     * logged.
     */
    private Map<Object, Pair<Integer,String>> errorInfo =new HashMap<>(16);
    /**
     * Start and end times per error key, copied alongside the first failure and passed to the
     * detail log.
     */
    private Map<Object, Pair<Long,Long>> costTimeMap =new HashMap<>(16);
    private static final Log logger = LogFactory.getLog(TaskExecuteImpl.class);

    /**
     * Number of the flow's business entity: the entity that the first task maps from and that the
     * begin operation runs on.
     */
    private String bizEntity;

    /**
     * 上游迭代出下游，下游反推上游
     */
    private Map<Long, List<Long>> relathion = new HashMap<>(16);

    /**
     * 批量执行任务流方案
     *
     * @param contexts RequestContext
     * @param params 参数
     *
     */
    @Override
    public void execute(RequestContext contexts, Map<String, Object> params) throws KDException {

        // One id ties the summary log to every detail log written during this run.
        long sumLogId = DBServiceHelper.genGlobalLongId();
        String taskJson = (String) params.get(TASKFLOW);
        // The flow arrives as a JSON string of an fcs_taskflow entity, and the first deserialized
        // object is the flow.
        DynamicObject taskFlow = (DynamicObject) DynamicObjectSerializeUtil.deserialize(taskJson,
                EntityMetadataCache.getDataEntityType("fcs_taskflow"))[0];
        // Built before the try so the finally block can always save it, even when a later step
        // throws.
        Map<String, Object> taskLog = createSumTaskLog(taskFlow, sumLogId);
        Map<String, Object> resultMap = new HashMap<>(16);
        try {
            ids = (List<Long>) params.get("ids");
            resultMap.put(TASKFLOW, taskJson);
            // 查询任务流实体下的分录任务
            DynamicObjectCollection tasks = taskFlow.getDynamicObjectCollection("taskentry");
            bizEntity = taskFlow.getDynamicObject("bizentity").getString("number");
            boolean isRevoperate = taskFlow.getBoolean("isrevoperate");
            String queryDeriction = taskFlow.getString("queryderiction");
            // Direction only matters when the reverse flag is set. With the flag clear, both flags
            // stay false and tasks run forward from the passed ids.
            boolean isUpToDownStream =
                    isRevoperate && TaskQueryDerictionEnum.UPTODOWN.getValue().equals(queryDeriction);
            boolean isDownToUpStream =
                    isRevoperate && TaskQueryDerictionEnum.DOWNTOUP.getValue().equals(queryDeriction);
            // Filled with one (entity, ids) pair per task in last-task-first order, so
            // RevoperateExecute reads it from the back.
            List<Pair<String, List<Long>>> taskExeBillIds = new ArrayList<>(tasks.size());
            List<Long> billId =null;
            List<Long> beginBillId =null;
            if(isDownToUpStream){
                //先逐级查找上游单据，再反向查找各任务需要执行的单据及触发操作的单据
                billId = FindExeBillIdByDownToUpStream(taskExeBillIds, tasks, ids);
                // The down-to-up pass only yields the topmost ids. Its per-task pairs are
                // discarded and rebuilt by walking back down from those ids, which also records
                // the links in relathion.
                taskExeBillIds.clear();
                logger.info("billId："+billId.toString());
                // Example: tasks on entities A, A, B, with business entity X and passed X ids. The
                // first pass returns B ids. This pass stores pairs for B, A, A and returns the X
                // ids linked from the A ids, which become the begin operation's targets.
                beginBillId = FindExeBillIdByUpToDownStream(taskExeBillIds, tasks, billId,true);
            }else if (isUpToDownStream){
                //逐级查找下游单据，作为各任务需要执行的单据
                FindExeBillIdByUpToDownStream(taskExeBillIds, tasks, ids,false);
            }
            if(isDownToUpStream){
                logger.info("beginBillId："+beginBillId.toString());
                // When the flow's condition drops some begin bills, the per-task ids are rebuilt
                // from the kept ones through relathion, so tasks only touch bills linked to them.
                Set<Long> fitBillIds = TaskFlowHelper.getFitBillIds(taskFlow, bizEntity, beginBillId);
                logger.info("fitBillIds："+fitBillIds.toString());
                if(fitBillIds.size()<beginBillId.size()){
                    taskExeBillIds.clear();
                    beginBillId = new ArrayList<>(fitBillIds);
                    //根据符合条件的单据重新寻找各任务需要执行的单据
                    FindExeBillIdByRelathion(taskExeBillIds, tasks, new ArrayList<>(fitBillIds));
                    //触发顺序进行调整
                    Collections.reverse(taskExeBillIds);;
                }
                //判空
                logger.info("任务触发操作的id："+beginBillId.toString());
                // An empty begin set means no link was found or the condition excluded everything.
                // The message is sent on, and the throw ends the run through the catch below.
                if(EmptyUtil.isEmpty(beginBillId)){
                    List<String> errorInfo = Collections.singletonList(ResManager.loadKDString("查询结果异常，请检查任务编排方案。", "TaskExecuteImpl_1", "bos-ext-tmc", new Object[0]));
                    resultMap.put("beginexception",errorInfo);
                    feedbackCustomdata(resultMap);
                    throw new KDBizException(errorInfo.get(0));
                }
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", "true");
                // In this direction the begin operation runs before any task.
                OperationResult result = OperationServiceHelper.executeOperate(taskFlow.getString("beginoperate"),
                        bizEntity, beginBillId.toArray(), option);
                if (!result.isSuccess()) {
                    List<String> errorInfo = result.getAllErrorOrValidateInfo().stream()
                            .map(IOperateInfo::getMessage).collect(Collectors.toList());
                    //执行失败时反馈异常信息
                    resultMap.put("beginexception",errorInfo);
                    feedbackCustomdata(resultMap);
                    //部分成功的情况，找出与成功单据关联的单据
                    List<Object> successPkIds = result.getSuccessPkIds();
                    // With partial success, only bills linked to the successful begin bills are
                    // kept. With no success, the exception jumps to the catch, marking the summary
                    // failed and skipping every task.
                    if(successPkIds.size()==0){
                        throw new Exception(result.getMessage());
                    }
                    taskExeBillIds.clear();
                    //根据部分成功单据id寻找与之匹配的各任务单据
                    FindExeBillIdByRelathion(taskExeBillIds, tasks,
                            successPkIds.stream().map(s -> Long.parseLong(s.toString())).collect(Collectors.toList()));
                    //触发顺序进行调整
                    Collections.reverse(taskExeBillIds);;
                }
            }
            // Each task index runs once, in order. The reverse path looks up its own id list,
            // while the forward path keeps threading ids from task to task.
            for (int index = 0; index < tasks.size(); index++) {
                if(isRevoperate){
                    //进入逆向执行
                    RevoperateExecute(taskExeBillIds, tasks, index, resultMap, sumLogId, taskFlow, taskLog);
                }else{
                   OperateExecute(tasks, index, resultMap, sumLogId, taskFlow, taskLog);
                }
            }
            // Up-to-down flows run the begin operation last, on the originally passed ids. A
            // failure here is reported in resultMap but does not mark the summary log failed.
            if (isUpToDownStream) {
                ids = (List<Long>) params.get("ids");
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", "true");
                OperationResult result = OperationServiceHelper.executeOperate(taskFlow.getString("beginoperate"),
                        bizEntity, ids.toArray(new Object[0]), option);
                if (!result.isSuccess()) {
                    List<String> errorInfo = result.getAllErrorOrValidateInfo().stream()
                            .map(IOperateInfo::getMessage).collect(Collectors.toList());
                    //执行失败时反馈异常信息
                    resultMap.put("beginexception",errorInfo);
                    feedbackCustomdata(resultMap);
                }
            }
        } catch (Exception e) {
            // Any failure marks the summary log failed and stops the scheduled task. The finally
            // block still saves the summary with whatever resultMap holds at that point.
            taskLog.put("Exception", e.getMessage());
            taskLog.put("Exestatus", TaskExecuteStatusEnum.FAIL.getValue());
            logger.info("任务编排执行异常：" + e.getMessage());
            stop();
            return;
        } finally {
            // 创建并保存总的日志
            DispatchServiceHelper.invokeBizService("tmc", "fcs", "taskFlowLogService",
                    "createAndSaveSumLogs", new Object[] {taskLog, resultMap});
        }
    }

    /**
     * 下游找上游
     * <p>
     * 逐个任务查找其上游单据id
     */
    private List<Long> FindExeBillIdByDownToUpStream(List<Pair<String, List<Long>>> taskExeBillIds,
            DynamicObjectCollection tasks, List<Long> targetBillId) {
        // Walks tasks from first to last, starting from the business entity. Each change of entity
        // replaces the ids with their source bills in the new entity, and consecutive tasks on the
        // same entity share one list. Returns the ids for the last task's entity.
        String lastEntityNumber = bizEntity;
        for (DynamicObject task : tasks) {
            String thisEntityNumber = task.getDynamicObject("mainentity").getString("number");
            if (!lastEntityNumber.equals(thisEntityNumber)) {
                logger.info("lastEntityNumber:"+lastEntityNumber);
                logger.info("thisEntityNumber:"+thisEntityNumber);
                //找到上游单据id
                targetBillId = getAllSrcBillIds(lastEntityNumber, targetBillId, thisEntityNumber);
                taskExeBillIds.add(Pair.of(thisEntityNumber, targetBillId));
                lastEntityNumber = thisEntityNumber;
            } else {
                taskExeBillIds.add(Pair.of(thisEntityNumber, targetBillId));
            }
        }
        return targetBillId;
    }

    private void FindExeBillIdByRelathion(List<Pair<String, List<Long>>> taskExeBillIds,
                                         DynamicObjectCollection tasks, List<Long> targetBillId) {
        // Walks tasks forward from the business entity and, at each entity change, replaces the
        // ids with those relathion recorded as linked to them. Pairs therefore come out first task
        // first, and callers reverse them. Each pair gets its own copy, but the passed list is
        // cleared and refilled, so callers hand in a fresh list. Duplicate ids are not removed.
        String lastEntityNumber = bizEntity;
        for (DynamicObject task : tasks) {
            String thisEntityNumber = task.getDynamicObject("mainentity").getString("number");
            if (!lastEntityNumber.equals(thisEntityNumber)) {
                List<Long> tempList = new ArrayList<>(targetBillId);
                targetBillId.clear();
                tempList.forEach(id ->{
                    targetBillId.addAll(relathion.get(id));
                } );
                //根据关联关系找到对应单据id
                taskExeBillIds.add(Pair.of(thisEntityNumber, new ArrayList<>(targetBillId)));
                lastEntityNumber = thisEntityNumber;
            } else {
                taskExeBillIds.add(Pair.of(thisEntityNumber, new ArrayList<>(targetBillId)));
            }
        }
    }

    /**
     * 上游找下游
     * <p>
     * 从最后一个任务倒序查找各任务的下游单据id
     */
    private List<Long> FindExeBillIdByUpToDownStream(List<Pair<String, List<Long>>> taskExeBillIds,
                                                     DynamicObjectCollection tasks, List<Long> srcBillId,boolean isDownToUpStream) {
        String lastEntityNumber;
        // For down-to-up, the walk starts at the last task's entity, so that task keeps the passed
        // ids unchanged. Otherwise it starts at the business entity.
        if(isDownToUpStream){
            lastEntityNumber = tasks.get(tasks.size()-1).getDynamicObject("mainentity").getString("number");
        }else{
            lastEntityNumber = bizEntity;
        }
        // Pairs are added from the last task to the first. Each entity change maps the ids through
        // getAllTargetBillIds, which also records links in relathion.
        for (int index = tasks.size()-1; index >= 0 ; index--) {
            DynamicObject task = tasks.get(index);
            String thisEntityNumber = task.getDynamicObject("mainentity").getString("number");
            if (!lastEntityNumber.equals(thisEntityNumber)) {
                //找到下游单据id
                srcBillId = getAllTargetBillIds(lastEntityNumber, srcBillId, thisEntityNumber);
                taskExeBillIds.add(Pair.of(thisEntityNumber, srcBillId));
                lastEntityNumber = thisEntityNumber;
            } else {
                taskExeBillIds.add(Pair.of(thisEntityNumber, srcBillId));
            }
        }
        // For down-to-up, one more mapping step reaches the business entity and gives the begin
        // operation's ids. If the first task is already on that entity, the current ids are
        // returned.
        if(isDownToUpStream && !lastEntityNumber.equals(bizEntity)){
            return getAllTargetBillIds(lastEntityNumber, srcBillId,bizEntity);
        }
        return srcBillId;
    }

    /**
     *  按照操作流向进行执行
     */
    private void OperateExecute(DynamicObjectCollection tasks, int index, Map<String, Object> resultMap, long sumLogId,
            DynamicObject taskFlow, Map<String, Object> taskLog) {
        DynamicObject task = tasks.get(index);
        // 是否能跨单
        if (task.getBoolean("isacrossbill")) {
            String lastEntityNumber =
                    index > 0 ? tasks.get(index - 1).getDynamicObject("mainentity").getString("number") : bizEntity;
            String thisEntityNumber = task.getDynamicObject("mainentity").getString("number");
            ids = getAllTargetBillIds(lastEntityNumber, ids, thisEntityNumber);
        }
        executeTask(resultMap, task, index, sumLogId, taskFlow);
        feedbackCustomdata(resultMap);
    }

    /**
     *  按照反向操作流向进行执行
     */
    private void RevoperateExecute(List<Pair<String, List<Long>>> taskExeBillIds, DynamicObjectCollection tasks,
            int index, Map<String, Object> resultMap, long sumLogId, DynamicObject taskFlow,
            Map<String, Object> taskLog){
        DynamicObject task = tasks.get(index);
        // Task index i reads pair size-1-i because pairs were stored last task first. For example,
        // with three tasks, task 0 takes pair 2.
        ids = taskExeBillIds.get(tasks.size() - 1 - index).getRight();
        executeTask(resultMap, task, index, sumLogId, taskFlow);
        //对执行结果收集
        Map<Object, Pair<Integer,String>> errorInfoTemp =(Map<Object, Pair<Integer,String>>) resultMap.get("errorInfo");
        Map<Object, String> errorBillnoMapTemp =(Map<Object, String>) resultMap.get("errorBillnoMap");
        Map<Object, Pair<Long, Long>> costTimeMapTemp = (Map<Object, Pair<Long,Long>>) resultMap.get("costTimeMap");
        // Only the first failure seen for a key is kept, together with its timing, so a later task
        // failing the same bill does not overwrite it.
        if(errorInfoTemp!=null){
            for(Map.Entry<Object, Pair<Integer,String>> info : errorInfoTemp.entrySet()){
                Object key = info.getKey();
                if(!errorInfo.containsKey(key)){
                    errorInfo.put(key,info.getValue());
                    costTimeMap.put(key,costTimeMapTemp.get(key));
                }
            }
            //错误单号每次都拿到
            errorBillnoMap.putAll(errorBillnoMapTemp);
        }
        List<Object> successIds =(List<Object>) resultMap.get("successIds");

        //将成功单据去除
        if(successIds!=null){
            // A pending failure is dropped once a later result lists a success id whose text
            // appears inside the error key.
            for(Object successId :successIds){
                errorInfo.keySet().removeIf(next -> next.toString().contains(successId.toString()));
            }
        }
        // Pending failures are only logged when the next task crosses bills or this is the last
        // task, that is, at the end of a run of tasks on the same bills.
        if(index == tasks.size() - 1 || tasks.get(index+1).getBoolean("isacrossbill")){
            //若果下一个任务是跨单的才能证明当前单据执行完毕
            List<Map<String, Object>> taskLogList = new ArrayList<>(errorInfo.size());
            for(Map.Entry<Object, Pair<Integer,String>> info : errorInfo.entrySet()){
                int taskSeq = info.getValue().getLeft();
                String exception = info.getValue().getRight();
                // Error keys start with the bill id before an underscore. For example, key 1001_x
                // gives bill 1001.
                Long billId = Long.valueOf(info.getKey().toString().split("_")[0]);
                resultMap.put("result"+taskSeq,TaskExecuteStatusEnum.FAIL.getValue());
                // Several failures for the same task index are joined with line breaks into one
                // exception text.
                String errs =resultMap.containsKey("exception"+taskSeq)?resultMap.get("exception"+taskSeq)+"\n"+exception:exception;
                resultMap.put("exception"+taskSeq,errs);

                String entityNumber = tasks.get(taskSeq).getDynamicObject("mainentity").getString("number");
                Pair<String, String> operate = Pair.of(tasks.get(taskSeq).getString("operatekey"),tasks.get(taskSeq).getString("operatename"));
                Map<String, Object> taskDetailLog = TaskFlowHelper.createDetailTaskLog(costTimeMap.get(info.getKey()).getLeft(), costTimeMap.get(info.getKey()).getRight(), entityNumber, operate, sumLogId, taskFlow);
                taskDetailLog.put("BizBillId", billId);
                taskDetailLog.put("BizBillno", errorBillnoMap.get(billId));
                taskDetailLog.put("Result",TaskExecuteStatusEnum.FAIL.getValue());
                taskDetailLog.put("Exception",exception);
                taskLogList.add(taskDetailLog);
                taskLog.put("Exestatus", TaskExecuteStatusEnum.FAIL.getValue());
            }
            // Clearing here starts the next run of same-bill tasks with no carried failures. The
            // detail logs for this run are then saved in one service call.
            errorInfo.clear();
            feedbackCustomdata(resultMap);
            DispatchServiceHelper.invokeBizService("tmc", "fcs", "taskFlowLogService",
                    "createAndSaveDetailLogs", new Object[] {taskLogList});
        }

    }
    /**
     * 执行当前任务节点
     */
    private void executeTask(Map<String, Object> resultMap, DynamicObject task, int index, long sumLogId,
            DynamicObject taskFlow) {
        TaskExecutor executor = new TaskExecutor();
        // When ids are present, the executor's result map is merged in and ids becomes its
        // successid<index> list, which feeds the next forward task. When there are none, the task
        // is marked failed with a no-records message and ids stays empty, so later forward tasks
        // fail the same way.
        if (ids.size() > 0) {
            resultMap.putAll(executor.execute(task, ids.toArray(new Object[0]), index, sumLogId, taskFlow));
            ids = (List<Long>) resultMap.get("successid" + index);
        } else {
            resultMap.put("result" + index, TaskExecuteStatusEnum.FAIL.getValue());
            resultMap.put("exception" + index, ResManager.loadKDString("没有需要执行的记录。", "TaskExecuteImpl_0", "tmc-fcs-mservice", new Object[0]));
        }
    }

    /**
     * 创建总的任务日志
     */
    private Map<String, Object> createSumTaskLog(DynamicObject taskFlow, long sumLogId) {

        Map<String, Object> taskLog = new HashMap<>(16);
        // Time records when the flow started. In this class, Exestatus is only ever added on
        // failure paths.
        taskLog.put("LogType", "taskexecute");
        taskLog.put("Time", System.currentTimeMillis());
        taskLog.put("TaskName", taskFlow.getString("name"));
        taskLog.put("TaskNumber", taskFlow.getString("number"));
        taskLog.put("Executor", taskFlow.getDynamicObject("executor").getLong("id"));
        taskLog.put("SumLogId", sumLogId);
        taskLog.put("SumLog", true);
        return taskLog;
    }

    /**
     * 通过上游实体名称上游单据id获取所有下游单据id
     */
    private List<Long> getAllTargetBillIds(String currEntity, List<Long> currEntityId, String targetEntity) {
        // For each id, asks TaskFlowHelper for linked bills in targetEntity and records every
        // target id in relathion against the ids it came from, so FindExeBillIdByRelathion can
        // later map back. For example, ids 1 and 2 both linking to 9 leave 9 -> [1, 2]. relathion
        // accumulates across calls. The result is deduplicated and its order is not fixed.
        Set<Long> ids = new HashSet<>(16);
        currEntityId.forEach(id -> {
            Long[] targetBillIds = TaskFlowHelper.getTargetBillIds(currEntity, id, targetEntity);
            if (targetBillIds != null && targetBillIds.length > 0) {
                Arrays.stream(targetBillIds).forEach(t ->{
                    if(relathion.containsKey(t)){
                      relathion.get(t).add(id);
                    }else{
                      List<Long> upList = new ArrayList<>();
                      upList.add(id);
                      relathion.put(t,upList);
                    }
                });
                ids.addAll(Arrays.asList(targetBillIds));
            }
        });
        return new ArrayList<>(ids);
    }
    /**
     * 通过下游实体名称下游单据id获取所有上游单据id
     */
    private List<Long> getAllSrcBillIds(String currEntity, List<Long> currEntityId, String srcEntity) {
        // Same lookup toward source bills, but without recording links. Ids with no source bills
        // simply drop out, so the result can be empty.
        Set<Long> ids = new HashSet<>();
        currEntityId.forEach(id -> {
            Long[] targetBillIds = TaskFlowHelper.getSrcBillIds(currEntity, id, srcEntity);
            if (targetBillIds != null && targetBillIds.length > 0) {
                ids.addAll(Arrays.asList(targetBillIds));
            }
        });
        return new ArrayList<>(ids);
    }
}
