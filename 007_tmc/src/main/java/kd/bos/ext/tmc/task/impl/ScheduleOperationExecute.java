/*
 * Runs a scheduled scheme's configured operation on every record of the target business entity
 * that matches the scheme's filters. doExecute collects the matching primary keys and records the
 * count. It then either fails with a message when none match, processes the ids in the calling
 * thread in configured batches, or, above 10,000 ids, cuts them into 1,000-id slices and hands
 * them to a shared five-thread pool. A monitor object and an in-flight counter throttle
 * submission: the dispatching thread waits once 20 slices are pending, and finishing workers wake
 * it when the count falls to 10 or below. Every path ends in exeOperation, which feeds sub-batches
 * to the inherited startExecOperation, and statuses are merged so that STOP outranks FAIL before
 * being written to both the operation info and the scheme info.
 */
package kd.bos.ext.tmc.task.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.tmc.dao.FormDesignDao;
import kd.bos.ext.tmc.enums.ScheduleExecuteStatus;
import kd.bos.ext.tmc.model.ScheduleExceOperInfo;
import kd.bos.ext.tmc.model.ScheduleProposalExecInfo;
import kd.bos.ext.tmc.task.AbstractScheduleExecute;
import kd.bos.ext.tmc.task.ScheduleExecuteContext;
import kd.bos.ext.tmc.utils.ScheduleExecuteUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class ScheduleOperationExecute extends AbstractScheduleExecute {


    /**
     * Upper bound on slices submitted and not yet finished; the dispatcher blocks when
     * processThreadCount reaches it, so up to 20 slices can be pending while the pool runs at most
     * five.
     */
    private static final int THREAD_TOTAL = 20;

    /**
     * Ids per slice handed to one worker; 10,500 ids make 11 slices, the last holding 500.
     */
    private static final int THREAD_DATA_LIMIT = 1000;

    /**
     * The parallel path is taken only when strictly more ids than this match; exactly 10,000 still
     * run in the calling thread.
     */
    private static final int THREAD_DATA_LIMIT_TOTAL = 10000;

    /**
     * Monitor the dispatcher waits on and workers notify through; the same object is passed into
     * every worker.
     */
    private final  Object syncObj = new Object();

    /**
     * Slices submitted and not yet finished: raised by the dispatcher before each submit and
     * lowered in each worker's finally block.
     */
    private int processThreadCount = 0;


    /**
     * Static, so every instance shares these five threads.
     */
    private static final ThreadPool threadPoolIntellPlan =
            ThreadPools.newFixedThreadPool("tmc/fcs/scheduleOperation", 5);


    public ScheduleOperationExecute(ScheduleExecuteContext ctx){
        super(ctx);
    }

    /**
     * Nothing is rethrown: any failure, including interruption while waiting or an exception from
     * a Future, is logged below, and this method then sets no status.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void doExecute() {
        try {
            ScheduleExceOperInfo exceOperInfo = ctx.getSchemeExecInfo().getExceOperInfo();

            Long scheduleSchemaId = exceOperInfo.getSchemaId();
            Date execstartdate = ctx.getExecstartdate();

            long sumLogId = ctx.getSumLogId();

            logger.info(scheduleSchemaId + "开始获取目标数据...");

            List<QFilter> dataFilter = getExceDataCollectionFilter();
            logger.info("过滤条件:" + dataFilter);
            // Limit -1 fetches all matching keys in one query; collecting into a set drops
            // duplicate ids, so count is the number of distinct records.
            Set<Long> idSet =
                    QueryServiceHelper.queryPrimaryKeys(exceOperInfo.getBussiness(),
                                    dataFilter.toArray(new QFilter[] {}), "id", -1)//todo 此处应该改成分页
                            .stream().map(t -> (Long) t).collect(Collectors.toSet());
            int count = idSet.size();
            ScheduleProposalExecInfo execInfo = ctx.getSchemeExecInfo();
            // Adds this run's record count to the scheme totals before any batch runs, even when
            // the count is zero.
            execInfo.appendRecordTC(count);
            try {
                logger.info(scheduleSchemaId + "目标数据" + count);
                // With no matching data the operation is never invoked; the step is marked FAIL
                // with a message naming the form and the operation.
                if (idSet.size() == 0) {
                    logger.info("任务调度主线程退出--批处理数据:0"); // 不调后续

                    String bussinessName = FormDesignDao.getDesignFormName(exceOperInfo.getBussiness());
                    String msg = String.format(
                            ResManager.loadKDString("未获取到符合该方案【%1$s%2$s】操作的前置条件的数据。", "ScheduleOperationExecute_1",
                                    "bos-ext-tmc", new Object[0]),
                            bussinessName, exceOperInfo.getOperName());
                    exceOperInfo.setExecDetails(msg);
                    exceOperInfo.setExecuteStatus(ScheduleExecuteStatus.FAIL);
                    return;
                }
                /**
                 * 数据超过10000时按1000条为批次量划分数据多线程执行，最多20条线程，
                 * 达到上限时主线程等待，直到进行中的线程数降到一半被唤醒后继续分发；未超过10000则在当前线程分批执行。
                 */
                if (count > THREAD_DATA_LIMIT_TOTAL) {
                    List<Future<ScheduleExecuteStatus>> resultAll = new ArrayList<>();
                    // Holding syncObj makes the count check and the wait atomic with the workers'
                    // notifications; wait() releases it so finishing workers can enter their
                    // finally block. Futures are read only after this block because a worker
                    // cannot complete until it has taken this lock.
                    synchronized (syncObj) {
                        List<Long> idList = new ArrayList<>(idSet);
                        // Rounds up so a partial tail forms its own slice: 10,500 ids give
                        // ceil(10.5) = 11 slices.
                        int batchCount = (int)Math.ceil(count * 1.0 / THREAD_DATA_LIMIT);
                        for (int batchIndex = 0; batchIndex < batchCount; batchIndex++) {
                            // The while loop rechecks after any wakeup; since workers notify only
                            // at 10 or fewer pending, dispatch resumes in bursts of about ten
                            // slices.
                            while (processThreadCount >= THREAD_TOTAL) {
                                logger.info("任务调度主线程等待");
                                syncObj.wait();
                            }

                            List<Long> curBatch;
                            // Full slices end at the next multiple of 1000 and the last ends at
                            // count; for 10,500 ids, slice index 10 spans positions 10,000 to
                            // 10,500. Slices are views of idList, which is not modified
                            // afterwards.
                            if (THREAD_DATA_LIMIT * (batchIndex + 1) < count) {
                                curBatch = idList.subList(THREAD_DATA_LIMIT * batchIndex, THREAD_DATA_LIMIT * (batchIndex + 1));
                            } else {
                                curBatch = idList.subList(THREAD_DATA_LIMIT * batchIndex, count);
                            }
                            logger.info("1000一批任务调度主线程开始分发子线程");
                            // Incremented before submit so a worker that finishes at once cannot
                            // drive the count below zero.
                            threadCountAdd();
                            Future<ScheduleExecuteStatus> future =
                                    mutiThreadExecOperation(scheduleSchemaId, count, execstartdate, exceOperInfo, this,
                                    curBatch, getBatchSize(exceOperInfo), syncObj, sumLogId);
                            resultAll.add(future);
                            // A stop request ends dispatch after the current slice; slices already
                            // submitted still run and are awaited below.
                            if (ScheduleExecuteUtil.isStopExcute(ctx.getSchemeExecInfo())){
                                break;
                            }
                        }
                    }
                    // STOP from any slice wins, FAIL is kept unless a STOP is seen, otherwise the
                    // result stays SUCCESS.
                    ScheduleExecuteStatus finalStatus = ScheduleExecuteStatus.SUCCESS;
                    for (Future<ScheduleExecuteStatus> result : resultAll) {
                        ScheduleExecuteStatus resultMap = result.get();
                        if (ScheduleExecuteStatus.STOP == (resultMap)) {
                            finalStatus = ScheduleExecuteStatus.STOP;
                        } else if (ScheduleExecuteStatus.FAIL == (resultMap) && finalStatus != ScheduleExecuteStatus.STOP) {
                            finalStatus = ScheduleExecuteStatus.FAIL;
                        }
                    }
                    // A stop flag raised during execution forces STOP even when every slice
                    // reported something else.
                    if (ScheduleExecuteUtil.isStopExcute(ctx.getSchemeExecInfo())) {
                        finalStatus = ScheduleExecuteStatus.STOP;
                    }
                    ctx.getSchemeExecInfo().getExceOperInfo().setExecuteStatus(finalStatus);
                    ctx.getSchemeExecInfo().setExecuteStatus(finalStatus);
                } else {
                    //存分批处理逻辑
                    List<Long> idList = new ArrayList<>(idSet);
                    // At most 10,000 ids, processed in the calling thread with the configured
                    // batch size.
                    ScheduleExecuteStatus scheduleExecuteStatus = exeOperation(idList, scheduleSchemaId, count, execstartdate, exceOperInfo, getBatchSize(exceOperInfo));
                    ctx.getSchemeExecInfo().getExceOperInfo().setExecuteStatus(scheduleExecuteStatus);
                    ctx.getSchemeExecInfo().setExecuteStatus(scheduleExecuteStatus);
                }

                logger.info("任务调度主线程运行完成");
            } catch (Exception e) {
                // Wrapped so the outer handler logs it; no exception leaves doExecute.
                throw new Exception(e);
            }
        }catch (Exception e){
            logger.error(e.getMessage(), e);
        }

    }

    /**
     * Runs the scheme's configured operation against its business entity for the given ids,
     * passing the caller's option through.
     */
    @Override
    protected OperationResult invokeOperation(Object[] ids, OperateOption option) {
        ScheduleExceOperInfo exceOperInfo = ctx.getSchemeExecInfo().getExceOperInfo();
        return OperationServiceHelper.executeOperate(exceOperInfo.getOper(), exceOperInfo.getBussiness(), ids, option);
    }


    /**
     * Wraps one slice in a Callable, submits it to the shared pool and returns its Future; syncObj
     * and execPlan let the worker release its slot on the dispatcher's counter.
     */
    private Future<ScheduleExecuteStatus> mutiThreadExecOperation(Long scheduleSchemaId, int count, Date execstartdate,
                                       ScheduleExceOperInfo exceOperInfo, ScheduleOperationExecute execPlan,
                                       List<Long> newList, int pointsDataLimit, Object syncObj, Long sumLogId) {
        class OperationRunnable implements Callable {

            private Long scheduleSchemaId;
            private int count;
            private Date execstartdate;
            private ScheduleExceOperInfo exceOperInfo;
            private List<Long> newList;
            private int pointsDataLimit;
            private ScheduleOperationExecute execPlan;
            private final Object syncObj;
            private Long sumLogId;

            public OperationRunnable(Long scheduleSchemaId, int count, Date execstartdate,
                                     ScheduleExceOperInfo exceOperInfo,
                                     List<Long> newList, int pointsDataLimit,
                                     ScheduleOperationExecute execPlan, Object syncObj, Long sumLogId) {
                super();
                this.scheduleSchemaId = scheduleSchemaId;
                this.count = count;
                this.execstartdate = execstartdate;
                this.exceOperInfo = exceOperInfo;
                this.newList = newList;
                this.pointsDataLimit = pointsDataLimit;
                this.execPlan = execPlan;
                this.syncObj = syncObj;
                this.sumLogId = sumLogId;
            }

            @Override
            public ScheduleExecuteStatus call() {
                ScheduleExecuteStatus executeStatus = ScheduleExecuteStatus.SUCCESS;
                try {
                    // Sets the scheme's trace id on the worker thread's request context so this
                    // slice's logs can be matched to the run.
                    RequestContext.get().setTraceId(ctx.getTraceId());
                    logger.info("任务调度进入单个线程调度:{};traceId:{}", scheduleSchemaId, ctx.getTraceId());
                    long startTime = System.currentTimeMillis();
                    executeStatus = exeOperation(newList, scheduleSchemaId, count, execstartdate, exceOperInfo, pointsDataLimit);
                    logger.info("任务调度进行的线程数:{}", execPlan.processThreadCount);
                    logger.info("任务调度完成单个线程调度: {};耗时:{}ms", scheduleSchemaId, (System.currentTimeMillis() - startTime));
                } catch (Exception e) {
                    logger.error("任务调度单个线程发生报错:" + e);
                    // Any exception marks only this slice FAIL; the merge in doExecute then
                    // reports FAIL unless another slice reports STOP.
                    executeStatus = ScheduleExecuteStatus.FAIL;
                } finally{
                    // The decrement sits in finally so a failed slice still frees its slot; the
                    // dispatcher is woken only when pending slices fall to 10 or fewer, not on
                    // every completion.
                    int halfThreads = THREAD_TOTAL / 2;
                    synchronized (syncObj) {
                        execPlan.threadCountSub();
                        if (execPlan.processThreadCount <= halfThreads) {
                            logger.info("任务调度主线程唤醒");
                            syncObj.notifyAll();
                        }
                    }
                }
                return executeStatus;
            }
        }

        OperationRunnable runnable = new OperationRunnable(scheduleSchemaId, count, execstartdate,
                exceOperInfo, newList, pointsDataLimit, execPlan, syncObj, sumLogId);
        return threadPoolIntellPlan.submit(runnable);
    }

    /**
     * 执行操作处理
     */
    protected ScheduleExecuteStatus exeOperation(List<Long> operAllData, long scheduleSchemaId, int count, Date execstartdate, ScheduleExceOperInfo exceOperInfo, int batchSize){
        ScheduleExecuteStatus operstatus = ScheduleExecuteStatus.SUCCESS;
        //任务调度错误信息
        StringBuffer errorMessage = new StringBuffer();
        List<Long> processObj = null;
        logger.info("批量执行：scheduleSchemaId：{}, batchSize: {}", scheduleSchemaId, batchSize);
        // 状态为停止优先级比较高
        Set<ScheduleExecuteStatus> operStatusSet = new HashSet<>(3);
        //批处理更新任务
        for (int i = 0; i < operAllData.size(); i++) {
            // Starts a new buffer after each flush, because processObj is set to null once a batch
            // is handed off.
            processObj = Optional.ofNullable(processObj).orElseGet(ArrayList::new);
            processObj.add(operAllData.get(i));
            // Flushes on a full batch or on the last id: 2,500 ids with batch size 1000 give calls
            // of 1000, 1000 and 500. A batch size of 0 or below never matches, so all ids go in
            // one call at the end.
            if (processObj.size() == batchSize || i == operAllData.size() - 1) {
                operstatus = startExecOperation(scheduleSchemaId, count, execstartdate, errorMessage, processObj, false);
                processObj = null;
                operStatusSet.add(operstatus);
            }
        }
        // If no batch returned STOP or FAIL, the last batch's status is returned; an empty list
        // returns SUCCESS.
        if (operStatusSet.contains(ScheduleExecuteStatus.STOP)) {
            operstatus = ScheduleExecuteStatus.STOP;
        } else if (operStatusSet.contains(ScheduleExecuteStatus.FAIL)) {
            operstatus = ScheduleExecuteStatus.FAIL;
        }
        // Overwrites the operation info's details with whatever text startExecOperation left in
        // errorMessage.
        exceOperInfo.setExecDetails(errorMessage.toString());
        return operstatus;
    }

    /**
     * 线程数量累加
     */
    public synchronized void threadCountAdd(){
        // Guarded by this instance's monitor; the callers in this file also hold syncObj when they
        // call it.
        processThreadCount++;
    }

    /**
     * 线程数量递减
     */
    public synchronized void threadCountSub(){
        // Called only from a worker's finally block, so each submitted slice lowers the count
        // exactly once.
        processThreadCount--;
    }

    private int getBatchSize(ScheduleExceOperInfo exceOperInfo) {
        // Single mode sends ids one per call; otherwise the scheme's per-batch size is used as is
        // (see exeOperation for values of 0 or below).
        if (exceOperInfo.isSingle()) {
            return 1;
        }
        return exceOperInfo.getEachbatchsize();
    }

}
