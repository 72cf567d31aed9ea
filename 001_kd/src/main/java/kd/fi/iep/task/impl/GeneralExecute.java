/*
 * Runs a configured business operation over matching document ids in parallel batches and records
 * the combined outcome on the execution context. doExecute queries ids (plus group-by fields)
 * matching the scheme filter, drops ids of failed bills in automatic runs, cuts each group into
 * lists of at most 1000 ids, and submits each list to a five-thread pool shared by all instances.
 * processThreadCount counts dispatched lists that have not finished; the dispatching thread waits
 * on syncObj when it reaches twenty, and workers wake it. Each worker splits its list into
 * sub-batches and merges their statuses, with STOP taking precedence over FAIL.
 */
package kd.fi.iep.task.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.iep.dao.FormDesignDao;
import kd.fi.iep.enums.ExecuteStatus;
import kd.fi.iep.enums.ExecuteType;
import kd.fi.iep.info.IepResManage;
import kd.fi.iep.info.IntellExceOperInfo;
import kd.fi.iep.info.IntellSchemeExecInfo;
import kd.fi.iep.task.AbstractExecute;
import kd.fi.iep.task.IntellExecuteContext;
import kd.fi.iep.util.IntellExecuteUtil;

// 调度主线程
public class GeneralExecute extends AbstractExecute {
    /**
     * Cap on dispatched but unfinished batch lists; the pool has only five threads, so the surplus
     * queues inside the pool.
     */
    private static final int THREAD_TOTAL = 20;
    /**
     * Maximum ids per submitted task, applied within each group so a list never mixes groups.
     */
    private final static int THREAD_DATA_LIMIT = 1000;
    /**
     * Monitor the dispatching thread waits on while the in-flight count is at the cap; workers
     * notify on it.
     */
    private final Object syncObj = new Object();
    private final static int THREAD_DATA_LIMIT_TOTAL = 10000;
    /**
     * Guarded by this instance's monitor: the synchronized add and sub methods and the worker's
     * synchronized block all lock the same object.
     */
    private int processThreadCount = 0; 
    /**
     * Static, so every GeneralExecute in the process shares these five threads.
     */
    private static final ThreadPool threadPoolIntellPlan =
            ThreadPools.newFixedThreadPool("fi/iep/intellAccountingExecPlan", 5);

    /**
     * Set by the inherited removeFailBillId when failed bills are found; it decides which message
     * is reported when no data remains.
     */
    private AtomicBoolean isExistFailBill = new AtomicBoolean(false);
    
    public GeneralExecute(IntellExecuteContext ctx) {
        super(ctx);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void doExecute() {
        try {
            IntellExceOperInfo exceOperInfo = ctx.getSchemeExecInfo().getExceOperInfo();
            Long intelschemaId = exceOperInfo.getSchemaId();
            Date execstartdate = ctx.getExecstartdate();
            long sumLogId = ctx.getSumLogId();
            logger.info(intelschemaId + "开始获取目标数据...");
            List<QFilter> dataFilter = getExceDataCollectionFilter();
            logger.info("过滤条件:" + dataFilter);
            String[] groupbys = getGroupbys();
            // Puts id first and drops duplicates, e.g. group-bys {org, id} give "id,org".
            String selectFields = Stream.concat(Stream.of("id"), Arrays.stream(groupbys)).distinct().collect(Collectors.joining(","));
            DataSet endData = QueryServiceHelper.queryDataSet("fi.iep.IntellAccountingExecPlan.getExceDataCollection",
                    exceOperInfo.getBussiness(), selectFields, dataFilter.toArray(new QFilter[] {}), "id");
            if (ExecuteType.AUTO == exceOperInfo.getExecuteType()) {
                // Only automatic runs exclude bills that failed before; manual runs keep every
                // matching id.
                DataSet removeFailBillId = AbstractExecute.removeFailBillId(exceOperInfo, isExistFailBill);
                // 先收集需剔除的失败单据id，再过滤目标数据
                Set<Long> removeFailBillIds = new HashSet<>(16);
                // The ids go into a set first so the filter below does a hash lookup for each row
                // instead of rescanning the dataset.
                removeFailBillId.forEach(x -> removeFailBillIds.add(x.getLong("srcbillid")));
                logger.info(" remove fail billid size {}", removeFailBillIds.size());
                endData = endData.filter(new FilterFunction() {
                    private static final long serialVersionUID = -1593549109335713680L;

                    @Override
                    public boolean test(Row row) {
                        return !removeFailBillIds.contains(row.getLong("id"));
                    }
                });
            }
            // 先按组拆分，每组再按固定条数分批
            List<List<Long>> idLists = new ArrayList<>(16);
            for (DataSet idData : endData.splitByGroup(groupbys)) {
                List<Long> idList = new ArrayList<>();
                idData.forEach(x -> idList.add(x.getLong("id")));
                int size = idList.size();
                // Worked example: 2500 ids give ceil(2.5) = 3 lists, [0,1000), [1000,2000) and
                // [2000,2500); exactly 2000 ids give two lists, because the strict < sends the
                // second one to the else branch.
                int batchCount = (int)Math.ceil(size * 1.0 / THREAD_DATA_LIMIT);
                for (int batchIndex = 0; batchIndex < batchCount; batchIndex++) {
                    final List<Long> curBatch;
                    if (THREAD_DATA_LIMIT * (batchIndex + 1) < size) {
                        // subList returns views of idList; idList is not modified afterwards.
                        curBatch = idList.subList(THREAD_DATA_LIMIT * batchIndex, THREAD_DATA_LIMIT * (batchIndex + 1));
                    } else {
                        curBatch = idList.subList(THREAD_DATA_LIMIT * batchIndex, size);
                    }
                    idLists.add(curBatch);
                }
            }
            int count = idLists.stream().mapToInt(List::size).sum();
            IntellSchemeExecInfo execInfo = ctx.getSchemeExecInfo();
            // The total is recorded even when it is zero and the method returns early.
            execInfo.appendRecordTC(count);
            try {
                logger.info(intelschemaId + "目标数据" + count);
                if (count == 0) {
                    logger.info("智能核算主线程退出--批处理数据:0");
                    // 本次存在失败的数据
                    if (isExistFailBill.get()) {
                        execInfo.setExecDetails(IepResManage.FAIL_DATA_FOUND);
                        return;
                    }
                    String bussinessName = FormDesignDao.getFormName(exceOperInfo.getBussiness());
                    String msg = String.format(ResManager.loadKDString("未获取到符合该方案【%1$s%2$s】操作的前置条件的数据。",
                        "VoucherBatchBuildExecService_1", "bos-ext-fi"), bussinessName, exceOperInfo.getOperName());
                    execInfo.setExecDetails(msg);
                    return;
                }
                List<Future<ExecuteStatus>> reulstAll = new ArrayList<Future<ExecuteStatus>>();
                // The lock is held for the whole dispatch loop; wait() releases it so a worker can
                // enter and call notifyAll.
                synchronized (syncObj) {
                    for (List<Long> curBatch : idLists) {
                        // The dispatcher sleeps once twenty lists are in flight; workers notify
                        // only when a decrement lands on exactly ten, so it resumes after half of
                        // them have finished.
                        if (processThreadCount >= THREAD_TOTAL) {
                            logger.info("智能核算主线程等待");
                            syncObj.wait();
                        }
                        logger.info("1000一批智能核算主线程开始分发子线程");
                        // The count is raised before submit, so a fast worker cannot decrement
                        // first and make the count drop below zero.
                        threadCountAdd();
                        Future<ExecuteStatus> future = mutiThreadExecOperation(intelschemaId, count, execstartdate,
                            exceOperInfo, ctx.getSumLogId(), this, curBatch, getBatchSize(exceOperInfo), syncObj, sumLogId);
                        reulstAll.add(future);
                        // A stop request ends dispatching; the lists already submitted still run
                        // and are awaited below.
                        if (IntellExecuteUtil.isStopExcute(ctx.getSchemeExecInfo())) {
                            break;
                        }
                    }
                }
                Set<ExecuteStatus> operStatusSet = new HashSet<>(3);
                for (Future<ExecuteStatus> result : reulstAll) {
                    // get() blocks until each worker returns; a worker's status is never null
                    // because call() catches its own exceptions.
                    operStatusSet.add(result.get());
                }
                // Precedence: any STOP wins, then any FAIL; otherwise FINISH.
                ExecuteStatus operstatus = ExecuteStatus.FINISH;
                if (operStatusSet.contains(ExecuteStatus.STOP)) {
                    operstatus = ExecuteStatus.STOP;
                } else if (operStatusSet.contains(ExecuteStatus.FAIL)) {
                    operstatus = ExecuteStatus.FAIL;
                }
                ctx.getSchemeExecInfo().getExceOperInfo().setExecuteStatus(operstatus);
                logger.info("智能核算主线程运行完成");
            } catch (Exception e) {
                // Any failure, including an interrupted wait or an ExecutionException from get(),
                // is wrapped here and only logged by the outer catch, so doExecute never throws
                // and leaves the status unset.
                throw new Exception(e);
            } finally {
                endData.close();
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
    
    /**
     * Reads the dataset once, collecting every id into idSet; in automatic runs it also passes
     * chunks of 2000 ids, with the full idSet, to the inherited removeFailBillId. Because billIds
     * is cleared after each flush, the modulo test fires when the chunk reaches 2000, and the last
     * row flushes any remainder. isExistFailBill only changes from false to true, so one chunk
     * with failed bills keeps it true. A stop request returns the ids read so far.
     */
    private Set<Long> batchRemoveFailBillId(IntellExceOperInfo exceOperInfo, DataSet endData) {
        int unit = 2000;
        Set<Long> idSet = new HashSet<>(16);
        Set<Long> billIds = new HashSet<>(16);
        while (endData.hasNext()) {
            Row next = endData.next();
            Long id = next.getLong("id");
            idSet.add(id);
            if (ExecuteType.AUTO == ctx.getType()) {
                billIds.add(id);
                if (billIds.size() % unit == 0 || !endData.hasNext()) {
                    boolean isExist = removeFailBillId(idSet, billIds, exceOperInfo.getBussiness(), exceOperInfo);
                    if (!isExistFailBill.get()) {
                        isExistFailBill.compareAndSet(false, isExist);
                    }
                    logger.info(" remove fail billid size {}", billIds.size());
                    billIds.clear();
                    if (IntellExecuteUtil.isStopExcute(ctx.getSchemeExecInfo())) {
                        return idSet;
                    }
                }
            }
            if (!endData.hasNext()) {
                break;
            }
        }
        return idSet;
    }
    
    @Override
    protected OperationResult invokeOperation(Object[] ids, OperateOption option) {
        IntellExceOperInfo exceOperInfo = ctx.getSchemeExecInfo().getExceOperInfo();
        return OperationServiceHelper.executeOperate(exceOperInfo.getOper(), exceOperInfo.getBussiness(), ids, option);
    }

    private Future<ExecuteStatus> mutiThreadExecOperation(Long intelschemaId, int count, Date execstartdate,
            IntellExceOperInfo exceOperInfo, long operSumLogId, GeneralExecute intellAccountingExecPlan,
            List<Long> newList, int pointsDataLimit, Object syncObj, Long sumLogId) {
        // Local task class holding one id list; it reads ctx from the enclosing instance and
        // returns its status through the Future.
        class OperationRunnable implements Callable {
            private Long intelschemaId;
            private int count;
            @SuppressWarnings("unused")
            private Date execstartdate;
            private IntellExceOperInfo exceOperInfo;
            @SuppressWarnings("unused")
            private long operSumLogId;
            private List<Long> newList;
            private int pointsDataLimit;
            private GeneralExecute intellAccountingExecPlan;
            private final Object syncObj;
            private Long sumLogId;

            public OperationRunnable(Long intelschemaId, int count, Date execstartdate, IntellExceOperInfo exceOperInfo,
                    long operSumLogId, List<Long> newList, int pointsDataLimit, GeneralExecute intellAccountingExecPlan,
                    Object syncObj, Long sumLogId) {
                this.intelschemaId = intelschemaId;
                this.count = count;
                this.execstartdate = execstartdate;
                this.exceOperInfo = exceOperInfo;
                this.operSumLogId = operSumLogId;
                this.newList = newList;
                this.pointsDataLimit = pointsDataLimit;
                this.intellAccountingExecPlan = intellAccountingExecPlan;
                this.syncObj = syncObj;
                this.sumLogId = sumLogId;
            }

            @Override
            public ExecuteStatus call() {
                ExecuteStatus executeStatus = ExecuteStatus.FINISH;
                try {
                  //子线程中没有trace，需要手动设置
                    RequestContext.get().setTraceId(ctx.getTraceId());
                    logger.info("智能核算进入单个线程调度:{};traceId:{}", intelschemaId, ctx.getTraceId());
                    long t1 = System.currentTimeMillis();
                    executeStatus =
                        exeOperation(newList, intelschemaId, count, execstartdate, exceOperInfo, pointsDataLimit);
                    logger.info("智能核算进行的线程数:{}", intellAccountingExecPlan.processThreadCount);
                    logger.info("智能核算完成单个线程调度: {};耗时:{}ms",intelschemaId, System.currentTimeMillis() - t1);
                } catch (Exception e) {
                    logger.error("智能核算单个线程发生报错:" + e, e);
                    // Any exception becomes FAIL, so the dispatcher's get() gets a status rather
                    // than an ExecutionException.
                    executeStatus = ExecuteStatus.FAIL;
                } finally {
                    int remainThreads;
                    // Same monitor as the synchronized count methods, so the decrement and the
                    // read of the remaining count happen together.
                    synchronized (intellAccountingExecPlan) {
                        intellAccountingExecPlan.threadCountSub();
                        remainThreads = intellAccountingExecPlan.processThreadCount;
                    }
                    int halfThreads = THREAD_TOTAL / 2;
                    // Equality rather than <=: each decrement yields a distinct value, so only the
                    // worker that brings the count to ten sends the wake-up.
                    if (remainThreads == halfThreads) {
                        synchronized (syncObj) {
                            logger.info("智能核算主线程唤醒");
                            syncObj.notifyAll();
                        }
                    }
                }
                return executeStatus;
            }
        }
        OperationRunnable runnable = new OperationRunnable(intelschemaId, count, execstartdate, exceOperInfo,
            operSumLogId, newList, pointsDataLimit, intellAccountingExecPlan, syncObj, sumLogId);
        return threadPoolIntellPlan.submit(runnable);
    }

    // 当前线程调度执行的线程数
    public synchronized void threadCountAdd() {
        processThreadCount++;
    }

    public synchronized void threadCountSub() {
        processThreadCount--;
    }

    /**
     * Feeds the list to startExecOperation in sub-batches of batchSize, sharing one errorMessage
     * buffer across calls. Example: 1000 ids with batchSize 300 give calls of 300, 300, 300 and
     * 100, the last one flushed by the end-of-list test. A batchSize below one never equals the
     * list size after an add, so the whole list goes in a single call.
     */
    protected ExecuteStatus exeOperation(List<Long> operAllData, long intelschemaId, int count, Date execstartdate,
        IntellExceOperInfo exceOperInfo, int batchSize) {
        ExecuteStatus operstatus = ExecuteStatus.FINISH;
        StringBuffer errorMessage = new StringBuffer();
        List<Long> processObj = null;
        Set<ExecuteStatus> operStatusSet = new HashSet<>(3);
        for (int i = 0; i < operAllData.size(); i++) {
            // A fresh list is started after each flush, because the list just handed over is not
            // reused.
            processObj = Optional.ofNullable(processObj).orElseGet(ArrayList::new);
            processObj.add(operAllData.get(i));
            if (processObj.size() == batchSize || i == (operAllData.size() - 1)) {
                operstatus = startExecOperation(intelschemaId, count, execstartdate, exceOperInfo, errorMessage,
                    processObj);
                processObj = null;
                operStatusSet.add(operstatus);
            }
        }
        // Same precedence as doExecute; otherwise the last sub-batch's status stands, and an empty
        // list returns FINISH.
        if (operStatusSet.contains(ExecuteStatus.STOP)) {
            operstatus = ExecuteStatus.STOP;
        } else if (operStatusSet.contains(ExecuteStatus.FAIL)) {
            operstatus = ExecuteStatus.FAIL;
        }
        return operstatus;
    }

    private int getBatchSize(IntellExceOperInfo exceOperInfo) {
        // Single mode sends ids one at a time, e.g. 1000 ids give 1000 operation calls.
        if (exceOperInfo.isSingle()) {
            return 1;
        }
        return exceOperInfo.getEachbatchsize();
    }
}
