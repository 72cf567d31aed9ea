/*
 * Runs one task-flow operation over a set of business bill ids in parallel and gathers the
 * per-bill outcomes into a result map whose keys carry the step index. execute splits the ids into
 * groups with DivideGroupHelper and submits one TaskService per group to a fixed thread pool sized
 * to the group count. It then reads every Future in submission order, through
 * executeRevoperateTask or executeOperateTask depending on the flow's isrevoperate flag. Each
 * branch builds detail log maps and sends them in a single call to the taskFlowLogService business
 * service. Keys such as "result", "sucesscount" and "exception" are suffixed with the index passed
 * to execute.
 */
package kd.bos.ext.tmc.task.thread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.tmc.enums.TaskExecuteStatusEnum;
import kd.bos.ext.tmc.utils.helper.DivideGroupHelper;
import kd.bos.ext.tmc.utils.helper.TaskFlowHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description：任务执行类
 */
public class TaskExecutor {

    private static final Log logger = LogFactory.getLog(TaskExecutor.class);
    /** 最小处理数量 */
    private static final int minDealSize = 20;
    /** 最大线程数 */
    private static final int maxThreadSize = 10;

    public Map<String, Object> execute(DynamicObject task, Object[] allBizBills, int index, long sumLogID,
                                       DynamicObject taskFlow) {
        // Only executeOperateTask adds to this list, so in the reverse branch "successid" plus
        // index maps to an empty list.
        List<Object> ids = new ArrayList<>(minDealSize);
        String entityNumber = task.getDynamicObject("mainentity").getString("number");
        // Only the key (left) goes to TaskService; the pair as a whole is passed on into each
        // detail log.
        Pair<String, String> operate = Pair.of(task.getString("operatekey"), task.getString("operatename"));
        String mserviceconfig = task.getString("mserviceconfig_tag");
        boolean isCycle = task.getBoolean("iscycle");
        List<Object> allbillIds = Arrays.stream(allBizBills).collect(Collectors.toList());

        // 分组
        DivideGroupHelper batch = new DivideGroupHelper<>(allbillIds, minDealSize, maxThreadSize);
        List<List<Object>> bizBillList = batch.getResult();
        // 创建线程池
        String tenantId = RequestContext.get().getTenantId();
        // The pool name combines the class name, the tenant id and the flow number.
        ThreadPool pool = ThreadPools.newFixedThreadPool(TaskExecutor.class.getName() + tenantId + taskFlow.getString("number"),
                bizBillList.size());
        logger.info("线程数：" + bizBillList.size());
        // 创建task
        List<Future> futureList = new ArrayList<>(maxThreadSize);
        for (int i = 0; i < bizBillList.size(); i++) {
            List<Object> bizBills = bizBillList.get(i);
            Future<OperationResult> future = pool.submit(
                    new TaskService(entityNumber, operate.getLeft(), mserviceconfig, bizBills.toArray(), i, isCycle));
            futureList.add(future);
        }
        boolean isRevoperate = taskFlow.getBoolean("isrevoperate");
        logger.info("是否反向：" + isRevoperate);

        Map<String, Object> resultMap;
        // Both branches block on every future, so all groups have finished before the map is
        // returned.
        if (isRevoperate) {
            resultMap = executeRevoperateTask(allbillIds, futureList, index, sumLogID, taskFlow, entityNumber, operate);
        }else {
            resultMap = executeOperateTask(ids, allbillIds, futureList, index, sumLogID, taskFlow, entityNumber,
                    operate);
        }

        // Put after the branch so the same key exists whichever branch ran.
        resultMap.put("successid" + index, ids);

        // Closed only after every future has been read by the branch above.
        pool.close();
        return resultMap;
    }

    /**
     * @Descreption 执行非反向任务
     */
    private Map<String, Object> executeOperateTask(List<Object> ids, List<Object> allbillIds, List<Future> futureList,
                                                   int index, long sumLogID, DynamicObject taskFlow, String entityNumber, Pair<String, String> operate) {
        // Receives "result", "sucesscount", "exception" (all suffixed with index) and
        // "taskresult", which is written only on failure.
        Map<String, Object> resultMap = new HashMap<>(16);
        StringBuilder errs = new StringBuilder();
        List<Map<String, Object>> taskLogList = new ArrayList<>(allbillIds.size());
        for (Future future : futureList) {
            try {
                // get blocks until that group's TaskService returns; an exception from the task
                // surfaces here and is handled by the catch below.
                OperationResult result = (OperationResult) future.get();
                List<Object> successIds = result.getSuccessPkIds();
                // Updates the result, success count and exception text for this group before its
                // bills are logged one by one.
                cacheExecResult(resultMap, result, index);
                Map<Object, String> billnoMap = result.getBillNos();
                // A missing time counts as 0, e.g. start 1000 and finish 1500 gives a cost of 500;
                // if only the start is missing, the cost equals the raw finish time.
                long startTime = result.getStartTime() != null ? result.getStartTime().getTime() : 0l;
                long endTime = result.getFinishedTime() != null ? result.getFinishedTime().getTime() : 0l;
                long costTime = endTime - startTime;
                for (Map.Entry<Object, String> billno : billnoMap.entrySet()) {
                    Map<String, Object> taskLog = TaskFlowHelper.createDetailTaskLog(startTime, costTime, entityNumber,
                            operate, sumLogID, taskFlow);
                    // The key is cast to String before parsing, so a key of another type throws
                    // ClassCastException and the catch below records the whole group as failed
                    // from that bill on.
                    Long id = Long.valueOf((String) billno.getKey());
                    taskLog.put("BizBillId", id);
                    taskLog.put("BizBillno", billno.getValue());
                    // A bill counts as successful when its whole group succeeded, or when its id
                    // text appears in the text of the success id list.
                    if (result.isSuccess() || successIds.toString().contains(id.toString())) {
                        ids.add(id);
                        taskLog.put("Result", TaskExecuteStatusEnum.SUCCESS.getValue());
                    }else {
                        taskLog.put("Result", TaskExecuteStatusEnum.FAIL.getValue());
                        // Once any bill fails, taskresult stays FAIL for the rest of this run;
                        // nothing resets it.
                        resultMap.put("taskresult", TaskExecuteStatusEnum.FAIL.getValue());
                    }
                    // The error text is looked up for every bill, including the successful ones.
                    taskLog.put("Exception", TaskFlowHelper.getErrorMsgByBill(result, id));
                    taskLogList.add(taskLog);
                }
            } catch (Exception e) {
                // errs gathers the messages of all failed futures, so the exception entry ends up
                // as those messages joined by newlines and replaces any text cacheExecResult put
                // there.
                errs.append(e.getMessage());
                errs.append("\n");
                resultMap.put("exception" + index, errs.toString());
                resultMap.put("result" + index, TaskExecuteStatusEnum.FAIL.getValue());
                resultMap.put("taskresult", TaskExecuteStatusEnum.FAIL.getValue());
                logger.error("TaskExecutor执行" + entityNumber + operate.getLeft() + "异常:" + e.getMessage(), e);
            }
        }
        // The logs of every group are saved in one call after the loop, even if some groups threw.
        DispatchServiceHelper.invokeBizService("tmc", "fcs", "taskFlowLogService", "createAndSaveDetailLogs",
                new Object[] { taskLogList });
        return resultMap;
    }

    /**
     * @Descreption 执行反向任务
     */
    private Map<String, Object> executeRevoperateTask(List<Object> allbillIds, List<Future> futureList,
                                                      int index, long sumLogID, DynamicObject taskFlow, String entityNumber, Pair<String, String> operate) {
        Map<String, Object> resultMap = new HashMap<>(16);
        StringBuilder errs = new StringBuilder();
        List<Map<String, Object>> taskLogList = new ArrayList<>(allbillIds.size());
        // Failed bills are not logged here; they are returned to the caller as bill id to bill
        // number, together with errorInfo and costTimeMap.
        Map<Object, String> errorBillnoMap = new HashMap<>(16);
        List<Object> successIds = new ArrayList<>(allbillIds.size());
        // Keyed by "pk_index", holding the index and the error message, so the same bill in
        // different steps gets separate entries.
        Map<Object, Pair<Integer, String>> errorInfo = new HashMap<>(16);
        Map<Object, Pair<Long, Long>> costTimeMap = new HashMap<>(16);
        for (Future future : futureList) {
            try {
                OperationResult result = (OperationResult) future.get();
                List<Object> successPkIds = result.getSuccessPkIds();
                logger.info("成功单据：" + successPkIds.toString());
                // successIds grows across groups, so the check further down also matches ids that
                // earlier groups reported.
                successIds.addAll(successPkIds);
                // putIfAbsent keeps a FAIL already written by the catch for an earlier future.
                resultMap.putIfAbsent("result" + index, TaskExecuteStatusEnum.SUCCESS.getValue());
                // Counts add up over groups, e.g. groups with 15 and 20 successes give 35.
                if (resultMap.containsKey("sucesscount" + index)) {
                    int count = (Integer) resultMap.get("sucesscount" + index);
                    resultMap.put("sucesscount" + index, count + result.getSuccessPkIds().size());
                } else {
                    resultMap.put("sucesscount" + index, result.getSuccessPkIds().size());
                }

                Map<Object, String> billnoMap = result.getBillNos();
                List<IOperateInfo> allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
                // A later message for the same bill replaces an earlier one, because the key
                // depends only on bill and index.
                allErrorOrValidateInfo.forEach(info -> {
                    Pair pair = errorInfo.put(info.getPkValue() + "_" + index, Pair.of(index, info.getMessage()));
                });

                long startTime = result.getStartTime() != null ? result.getStartTime().getTime() : 0l;
                long endTime = result.getFinishedTime() != null ? result.getFinishedTime().getTime() : 0l;
                long costTime = endTime - startTime;

                for (Map.Entry<Object, String> bill : billnoMap.entrySet()) {
                    Long billId = Long.parseLong(bill.getKey().toString());
                    String billno = bill.getValue();
                    if (result.isSuccess() || successIds.toString().contains(billId.toString())) {
                        Map<String, Object> taskLog = TaskFlowHelper.createDetailTaskLog(startTime, costTime, entityNumber,
                                operate, sumLogID, taskFlow);
                        taskLog.put("BizBillId", billId);
                        taskLog.put("BizBillno", billno);
                        taskLog.put("Result", TaskExecuteStatusEnum.SUCCESS.getValue());
                        taskLogList.add(taskLog);
                    }else {
                        errorBillnoMap.put(billId, billno);
                        // The cost is kept under "billId_index" so the caller can log the failed
                        // bill with this group's start and duration.
                        costTimeMap.put(billId + "_" + index, Pair.of(startTime, costTime));
                    }
                }
            } catch (Exception e) {
                errs.append(e.getMessage());
                errs.append("\n");
                resultMap.put("exception" + index, errs.toString());
                // Unlike the non-reverse branch, a thrown future here does not set "taskresult".
                resultMap.put("result" + index, TaskExecuteStatusEnum.FAIL.getValue());
                logger.error("TaskExecutor执行" + entityNumber + operate.getLeft() + "异常:" + e.getMessage(), e);
            }
        }
        // These four entries are how the caller gets the data for failed and successful bills in
        // the reverse case.
        resultMap.put("errorBillnoMap", errorBillnoMap);
        resultMap.put("successIds", successIds);
        resultMap.put("errorInfo", errorInfo);
        resultMap.put("costTimeMap", costTimeMap);
        DispatchServiceHelper.invokeBizService("tmc", "fcs", "taskFlowLogService", "createAndSaveDetailLogs",
                new Object[] { taskLogList });
        return resultMap;
    }

    private void cacheExecResult(Map<String, Object> resultMap, OperationResult result, int index) {
        // A null result leaves the map unchanged.
        if (result != null) {
            if (result.isSuccess()) {
                // putIfAbsent keeps a FAIL written for an earlier group from being replaced by a
                // later success.
                resultMap.putIfAbsent("result" + index, TaskExecuteStatusEnum.SUCCESS.getValue());
            } else {
                resultMap.put("result" + index, TaskExecuteStatusEnum.FAIL.getValue());
                // The success count key exists once any earlier group has been processed, so the
                // errors of later groups are appended to the existing text rather than replacing
                // it.
                if (resultMap.containsKey("sucesscount" + index)) {
                    String exception = (String) resultMap.get("exception" + index);
                    String errs = TaskFlowHelper.decodeErrorMsg(result);
                    exception = StringUtils.isNotBlank(exception) ? exception + "\n" + errs : errs;
                    resultMap.put("exception" + index, exception);
                } else {
                    resultMap.put("exception" + index, TaskFlowHelper.decodeErrorMsg(result));
                }
            }
            // Runs for successful and failed groups alike, adding this group's success ids to the
            // running count.
            if (resultMap.containsKey("sucesscount" + index)) {
                int count = (Integer) resultMap.get("sucesscount" + index);
                resultMap.put("sucesscount" + index, count + result.getSuccessPkIds().size());
            } else {
                resultMap.put("sucesscount" + index, result.getSuccessPkIds().size());
            }
        }
    }
}
