/*
 * Splits the bills that an intelligent accounting scheme selects into batches and hands each batch
 * to VchBatchExecute to build vouchers. executeBatch reads the entity's main org field and the
 * scheme's group-by fields, then queries the matching bill ids. Depending on two bill parameters,
 * it narrows those ids by the business task table and by a "_DAPW" side table, and passes each
 * resulting DataSet to process. process drops previously failed bills on automatic runs, writes
 * the record count to the cached scheme info, splits rows by org and group values, and submits id
 * sets of the scheme's batch size, merging the statuses onto the shared exceOperInfo. A second,
 * list-based path gathers BillVO chunks of 2000 in memory and submits them per org group, largest
 * group first.
 */
package kd.fi.iep.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fa.business.util.FiBillParamUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.fi.iep.dao.FormDesignDao;
import kd.fi.iep.dao.IntellAccountSchemaExecLogDao;
import kd.fi.iep.dao.IntellAccountSchemaExecLogDaoNew;
import kd.fi.iep.enums.ExecuteStatus;
import kd.fi.iep.enums.ExecuteType;
import kd.fi.iep.info.IntellExceOperInfo;
import kd.fi.iep.info.IntellSchemeExecInfo;
import kd.fi.iep.task.impl.VchBatchExecute;
import kd.fi.iep.util.IntellExecuteUtil;

/**
 * @Description 自动凭证分批处理
 */

public class VoucherBatchBuildExecService {

    /**
     * 日志类
     */
    private static final Log LOG = LogFactory.getLog(VoucherBatchBuildExecService.class);
    /**
     * 任务可处理的最大单据量
     */
    private final static int MAX_PROCESS_RECORDS = 100000;
    /**
     * Row count above which hasMaxBillType and hasDAPWMaxBillType return true, so the list-based
     * collectors skip that source entirely.
     */
    private final static int MAX_BUSINESS_COUNT = 1000000;
    /**
     * Chunk size for the list-based id collectors; both process methods declare a local of the
     * same name that hides this value.
     */
    protected static final int BATCH_SIZE = 2000;


    /**
     * 方案执行信息
     */
    private IntellSchemeExecInfo schemeExecInfo;

    /**
     * 分批公共过滤条件
     */
    private List<QFilter> commonFilters;

    /**
     * 调度任务id
     */
    private String scheduleTaskId;

    /**
     * 执行参数类型
     */
    private ExecuteType paramType;
    /**
     * Summary log row that writeErrorLog moves to status code "3" on failure.
     */
    private long sumLogId;

    /**
     * Operation summary log row; zero means there is no row, and executeBatch then skips
     * writeErrorLog.
     */
    private long operSumLogId;

    /**
     * Runs the voucher build for each submitted batch; its traceId is also stored with error log
     * rows.
     */
    private VchBatchExecute vchBatchExecute;

    /**
     * Becomes true once removeFailBillId reports failed bills; compareAndSet(false, ...) only
     * writes while the flag is false, so once true it stays true.
     */
    private AtomicBoolean isExistFailBill = new AtomicBoolean(false);


    public VoucherBatchBuildExecService(IntellSchemeExecInfo schemeExecInfo, List<QFilter> commonDataFilters, String taskId,
                                        ExecuteType taskParamType, long sumLogId, long operSumLogId, VchBatchExecute vchBatchExecute) {
        this.schemeExecInfo = schemeExecInfo;
        this.commonFilters = commonDataFilters;
        this.scheduleTaskId = taskId;
        this.paramType = taskParamType;
        this.sumLogId = sumLogId;
        this.operSumLogId = operSumLogId;
        this.vchBatchExecute = vchBatchExecute;
    }

    /**
     * 批量提交数据，并自动组织批次分批生成
     */
    public void executeBatch() {
        // process can run twice here: once on bills joined with business task rows when that
        // parameter is on, and always once more on billData, which may be narrowed by the DAPW
        // table.
        try {
            // Null when the entity has no main org; getIdByBill then supplies a constant org
            // column.
            String orgFieldName = getEntityOrgFieldName();
            String[] groupbys = getGroupbys();

            // Queried while orgFieldName may still be null, so that getIdByBill can choose its
            // constant-org branch.
            DataSet billData = getIdByBill(orgFieldName, groupbys);
            // getIdByBill's fallback to "org" only changes its own parameter copy, so the same
            // default is set again here for the select and group fields used below.
            if (Objects.isNull(orgFieldName)) {
                orgFieldName = "org";
            }
            if (isEnableBusinesstask()) {
                LOG.info(" isEnableBusinesstask_boolean {}", true);
                DataSet successBusinessData = this.getIdByBusinessTask();
                // distinct() avoids selecting the org field twice when it also appears among the
                // group-by fields.
                String[] selectFields = Stream.concat(Stream.of("id", orgFieldName), Arrays.stream(groupbys)).distinct().toArray(String[]::new);
                // copy() leaves billData unconsumed for the DAPW join and the final process call;
                // the inner join keeps only bills whose id appears as an entityid in
                // iep_businesstask.
                DataSet billDataCopy = billData.copy().join(successBusinessData).on("id", "sourcebillid").select(selectFields).finish();
                process(billDataCopy, orgFieldName, groupbys);
            }
            if (isEnableDapw()) {
                LOG.info(" isEnableDapw_boolean {}", true);
                DataSet tableData = getIdByTableDapw();
                if (tableData != null) {
                    String[] selectFields = Stream.concat(Stream.of("id", orgFieldName), Arrays.stream(groupbys)).distinct().toArray(String[]::new);
                    // Joins on both bill id and org, so a bill is kept only if the DAPW table
                    // lists it under the same org; when the table is absent, billData passes
                    // through unchanged.
                    billData = billData.join(tableData).on("id", "sourcebillid").on(orgFieldName, "orgid").select(selectFields).finish();
                }
            }
            process(billData, orgFieldName, groupbys);
        } catch (Exception e) {
            // The exception is logged and swallowed, so callers get no signal beyond the written
            // logs.
            LOG.error(e.getMessage(), e);
            if (operSumLogId != 0) {
                this.writeErrorLog(e.getMessage());
            }
        }
    }

    /**
     * Reads the bill parameter fi.iep.task.enabledapw scoped to this entity with org and depreuse
     * of 0; a missing or empty value counts as enabled.
     */
    private boolean isEnableDapw() {
        List<QFilter> customFilters = new ArrayList<>(3);
        customFilters.add(new QFilter("org", "=", 0L));
        customFilters.add(new QFilter("depreuse", "=", 0L));
        customFilters.add(new QFilter("entity", "=", schemeExecInfo.getExceOperInfo().getBussiness()));
        String valueStr = FiBillParamUtil.getStringValue("83bfebc8000002ac", "3815fd11000209ac",
                "fi.iep.task.enabledapw", customFilters, false);
        return StringUtils.isEmpty(valueStr) ? true : Boolean.parseBoolean(valueStr);
    }

    /**
     * Same lookup for fi.iep.task.enablebusinesstask, but a missing or empty value counts as
     * disabled.
     */
    private boolean isEnableBusinesstask() {
        List<QFilter> customFilters = new ArrayList<>(3);
        customFilters.add(new QFilter("org", "=", 0L));
        customFilters.add(new QFilter("depreuse", "=", 0L));
        customFilters.add(new QFilter("entity", "=", schemeExecInfo.getExceOperInfo().getBussiness()));
        String valueStr = FiBillParamUtil.getStringValue("83bfebc8000002ac", "3815fd11000209ac",
                "fi.iep.task.enablebusinesstask", customFilters, false);
        return StringUtils.isNotEmpty(valueStr) ? Boolean.parseBoolean(valueStr) : false;
    }

    /**
     * Builds a comma-joined select list without duplicates, e.g. orgFieldName "org" and groupbys
     * ["org","currency"] give "id,org,currency". With no org field, the list omits it and a
     * constant column "org" holding 0 is added, so every bill falls in one org group.
     */
    private DataSet getIdByBill(String orgFieldName, String[] groupbys) {
        DataSet result;
        if (Objects.nonNull(orgFieldName)) {
            String selectFields = Stream.concat(Stream.of("id", orgFieldName), Arrays.stream(groupbys)).distinct().collect(Collectors.joining(","));
            result = QueryServiceHelper.queryDataSet(this.getClass().getName(), schemeExecInfo.getExceOperInfo().getBussiness(), selectFields, commonFilters.toArray(new QFilter[]{}), null);
        } else {
            orgFieldName = "org";
            String selectFields = Stream.concat(Stream.of("id"), Arrays.stream(groupbys)).distinct().collect(Collectors.joining(","));
            result = QueryServiceHelper.queryDataSet(this.getClass().getName(), schemeExecInfo.getExceOperInfo().getBussiness(), selectFields, commonFilters.toArray(new QFilter[]{}), null).addField("0", orgFieldName);
        }
        // Collapses repeated rows so each bill id reaches the batching once per field combination.
        result = result.distinct();
        return result;
    }

    /**
     * Returns null when the table alias + "_DAPW" does not exist. The columns are renamed to
     * sourcebillid and orgid so executeBatch can join them against id and the org field.
     */
    private DataSet getIdByTableDapw() {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(schemeExecInfo.getExceOperInfo().getBussiness());
        DBRoute dbRouteKey = DBRoute.of(dataEntityType.getDBRouteKey());
        String tableName = dataEntityType.getAlias() + "_DAPW";
        boolean exitsTable = DB.exitsTable(dbRouteKey, tableName);
        DataSet tableData = null;
        if (exitsTable) {
            String sqlQuery = "SELECT fsourcebillid sourcebillid,forgid orgid FROM " + tableName;
            tableData = DB.queryDataSet(this.getClass().getName(), dbRouteKey, sqlQuery);
        }
        return tableData;
    }

    /**
     * Ids of bills recorded in iep_businesstask for this entity, aliased to sourcebillid for the
     * join in executeBatch.
     */
    private DataSet getIdByBusinessTask() {
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "iep_businesstask",
                "entityid sourcebillid",
                new QFilter("business", "=", schemeExecInfo.getExceOperInfo().getBussiness()).toArray(), null);
    }

    private void process(DataSet billData, String orgFieldName, String[] groupbys) {
        Date execStartDate = new Date();
        IntellExceOperInfo exceOperInfo = schemeExecInfo.getExceOperInfo();

        // An empty set only sets a detail message: no record count is appended and the execute
        // status is left unchanged.
        if (billData.isEmpty()) {
            LOG.info("intell_schema_build_voucher batch: 0, just tag, dont write log.");
            String bussinessName = FormDesignDao.getFormName(exceOperInfo.getBussiness());
            String msg = String.format(ResManager.loadKDString("未获取到符合该方案【%1$s%2$s】操作的前置条件的数据。", "VoucherBatchBuildExecService_1", "bos-ext-fi", new Object[0]), bussinessName, exceOperInfo.getOperName());
            exceOperInfo.setExecDetails(msg);
            return;
        }

        if (ExecuteType.AUTO == exceOperInfo.getExecuteType()) {
            // For automatic runs, fetches the srcbillid rows of bills that failed before and sets
            // isExistFailBill as a side effect.
            DataSet removeFailBillId = AbstractExecute.removeFailBillId(schemeExecInfo.getExceOperInfo(), isExistFailBill);

            Set<Long> removeFailBillIds = new HashSet<>(16);
            removeFailBillId.forEach(x -> removeFailBillIds.add(x.getLong("srcbillid")));
            LOG.info(" remove fail billid size {}", removeFailBillIds.size());
            // The filter hides those failed ids from every later count, split and batch.
            billData = billData.filter(new FilterFunction() {
                private static final long serialVersionUID = 3098195192275394299L;

                @Override
                public boolean test(Row row) {
                    return !removeFailBillIds.contains(row.getLong("id"));
                }
            });

        }
        // Counted on a copy so that the filtered billData cursor can still be split afterwards.
        int size = billData.copy().count("id", false);
        //获取单据数量
        LOG.info(" processBillData_size {}", size);
        // Adds this pass's bill count to the running total and pushes the scheme info to the
        // cache.
        schemeExecInfo.appendRecordTC(size);
        IntellSchemeExecInfo.execInfoWriteCache(schemeExecInfo);

        // Batch size is at least 10000: an eachbatchsize of 5000 gives 10000, while 20000 stays
        // 20000.
        int BATCH_SIZE = Math.max(schemeExecInfo.getExceOperInfo().getEachbatchsize(), 10000);
        // One set is reused for all groups; it is flushed at the end of each group because
        // !rows.hasNext() forces a submit.
        Set<Long> curBatch = new HashSet<>(BATCH_SIZE);
        //批组给单据
        ExecuteStatus operStatus = ExecuteStatus.FINISH;
        Set<ExecuteStatus> operStatusSet = new HashSet<>(3);
        try (final TraceSpan submitSpan = Tracer.create(VoucherBatchBuildExecService.class.getSimpleName(), "submitData");) {
            String[] groupbysNew = Stream.concat(Stream.of(orgFieldName), Arrays.stream(groupbys)).distinct().toArray(String[]::new);
            // Each split DataSet holds a single org and group-value combination, so a batch never
            // mixes orgs and the org of its last row stands for the whole batch.
            DataSet[] rowsColl = billData.splitByGroup(groupbysNew);
            for (DataSet rows : rowsColl) {
                if (IntellExecuteUtil.isStopExcute(schemeExecInfo)) {
                    break;
                }
                while (rows.hasNext()) {
                    Row next = rows.next();
                    curBatch.add(next.getLong("id"));

                    //分批数量达到batchSize
                    if (curBatch.size() == BATCH_SIZE || !rows.hasNext()) {
                        // This break leaves only the inner while; the check at the top of the for
                        // loop then stops the remaining groups.
                        if (IntellExecuteUtil.isStopExcute(schemeExecInfo)) {
                            break;
                        }
                        // With a batch size of 10000, a group of 25000 rows is submitted as 10000,
                        // 10000 and 5000 ids.
                        operStatus = process(curBatch, exceOperInfo, execStartDate, next.getLong(orgFieldName), size);
                        operStatusSet.add(operStatus);
                        curBatch.clear();
                    }
                }
            }
            // Precedence of the merged status is STOP, then FAIL, then the status of the last
            // batch.
            if (operStatusSet.contains(ExecuteStatus.STOP)) {
                operStatus = ExecuteStatus.STOP;
            } else if (operStatusSet.contains(ExecuteStatus.FAIL)) {
                operStatus = ExecuteStatus.FAIL;
            }
            exceOperInfo.setExecuteStatus(operStatus);
        } catch (KDBizException e) {
            exceOperInfo.setExecuteStatus(ExecuteStatus.FAIL);
            LOG.error(e);
        }
    }

    /**
     * Returns FINISH without calling the executor for an empty set. The ids are copied into a new
     * list because the caller clears curBatch right after this returns.
     */
    private ExecuteStatus process(Set<Long> curBatch, IntellExceOperInfo exceOperInfo, Date execStartDate,
                                  Long orgId, int size) {
        ExecuteStatus operStatus = ExecuteStatus.FINISH;
        if (curBatch.size() == 0) {
            return operStatus;
        }

        // Filled by the executor with this batch's error text, which is then logged.
        StringBuffer batchErrMsg = new StringBuffer();
        try (final TraceSpan batchSpan = Tracer.create(VoucherBatchBuildExecService.class.getSimpleName(),
                String.format("submitBatch_%s_%s", orgId, curBatch.size()))) {
            //启动生单操作
            operStatus = vchBatchExecute.startExecOperation(exceOperInfo.getSchemaId(), size,
                    execStartDate, exceOperInfo, batchErrMsg, new ArrayList<>(curBatch));

            // size is the total bill count of the pass, not the batch size; the cost comes from
            // the open batch span.
            LOG.info(String.format("intell_schema_build_voucher curGroup bills: %s, batch: %s, org: %s, status: %s, msg: %s, cost: %s",
                    size, curBatch.size(), orgId, operStatus, batchErrMsg.toString(), Tracer.getCurrentSpan().getCost()));

        }
        // Failing batches get a second log line after the span has closed.
        if (ExecuteStatus.FAIL == operStatus) {
            LOG.info(String.format("intell_schema_build_voucher curGroup bills: %s, batch: %s, org: %s, status: %s, msg: %s",
                    size, curBatch.size(), orgId, operStatus, batchErrMsg));
        }
        return operStatus;
    }

    /**
     * Reads ids matching commonFilters, and every 2000 ids, or at the last row, loads their
     * BillVOs into waitingBills. On a stop request it breaks before adding the pending chunk.
     */
    private void getIdByBill(String orgFieldName, List<BillVO> waitingBills) {
        Set<Long> billIds = new HashSet<>(16);
        DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(), this.schemeExecInfo.getExceOperInfo().getBussiness(), "id", commonFilters.toArray(new QFilter[]{}), null);
        while (rows.hasNext()) {
            Row next = rows.next();
            billIds.add(next.getLong("id"));

            //分批数量达到batchSize
            if (billIds.size() == BATCH_SIZE || !rows.hasNext()) {
                if (IntellExecuteUtil.isStopExcute(schemeExecInfo)) {
                    break;
                }
                waitingBills.addAll(this.getBillVO(billIds, orgFieldName));
                billIds.clear();
            }
        }
    }

    /**
     * Skips the table when its cached count exceeds MAX_BUSINESS_COUNT. Otherwise it reads source
     * ids highest first in chunks of 2000 until waitingBills reaches MAX_PROCESS_RECORDS, checked
     * only before each row, so the last chunk can push it past that bound, e.g. 99000 plus 2000
     * gives 101000.
     */
    private void getIdByTableDapw(String orgFieldName, List<BillVO> waitingBills) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(this.schemeExecInfo.getExceOperInfo().getBussiness());
        DBRoute dbRouteKey = DBRoute.of(dataEntityType.getDBRouteKey());
        String tableName = dataEntityType.getAlias() + "_DAPW";
        boolean exitsTable = DB.exitsTable(dbRouteKey, tableName);
        if (exitsTable) {
            if (this.hasDAPWMaxBillType(dbRouteKey, tableName)) {
                return;
            }
            String sqlQuery = "SELECT fsourcebillid FROM " + tableName + " ORDER BY fsourcebillid DESC";
            DB.query(dbRouteKey, sqlQuery, rs -> {
                Set<Long> sourcebillIdlst = new HashSet<>(16);
                // hasNext is kept in a variable because the flush condition below also advances
                // the cursor.
                boolean hasNext = rs.next();
                while (waitingBills.size() < MAX_PROCESS_RECORDS) {
                    if (hasNext) {
                        sourcebillIdlst.add(rs.getLong("fsourcebillid"));
                        // Because || short-circuits, rs.next() runs only when the chunk has not
                        // just reached a multiple of BATCH_SIZE.
                        if (sourcebillIdlst.size() % BATCH_SIZE == 0 || !(hasNext = rs.next())) {
                            if (IntellExecuteUtil.isStopExcute(schemeExecInfo)) {
                                // Returning from the handler on a stop request ends the read;
                                // chunks already added stay in waitingBills.
                                return null;
                            }
                            waitingBills.addAll(this.getBillVO(sourcebillIdlst, orgFieldName));
                            sourcebillIdlst.clear();
                        }
                    }
                    if (!hasNext) {
                        break;
                    }
                }
                return null;
            });
        }
    }

    /**
     * Same chunking over iep_businesstask entity ids, highest first, skipped when the cached count
     * exceeds MAX_BUSINESS_COUNT; the try-with-resources closes the DataSet even on the early stop
     * return.
     */
    private void getIdByBusinessTask(String orgFieldName, List<BillVO> waitingBills) {
        if (this.hasMaxBillType()) {
            return;
        }
        //获取数据
        try (DataSet successBusinessData = QueryServiceHelper.queryDataSet(this.getClass().getName(), "iep_businesstask",
                "entityid", new QFilter("business", "=", this.schemeExecInfo.getExceOperInfo().getBussiness()).toArray(),
                "entityid desc")) {
            Set<Long> entityids = new HashSet<>(16);
            while (successBusinessData.hasNext() && waitingBills.size() < MAX_PROCESS_RECORDS) {
                entityids.add(successBusinessData.next().getLong("entityid"));
                if (entityids.size() % BATCH_SIZE == 0 || !successBusinessData.hasNext()) {
                    if (IntellExecuteUtil.isStopExcute(schemeExecInfo)) {
                        return;
                    }
                    waitingBills.addAll(this.getBillVO(entityids, orgFieldName));
                    entityids.clear();
                }
            }

        }
    }

    /**
     * The count is cached in the "iep" app cache under "businesstask-billtype-<entity>-count", so
     * only a call that finds no cached value queries the table.
     */
    private boolean hasMaxBillType() {
        IAppCache iep = AppCache.get("iep");
        String key = String.format("businesstask-billtype-%s-count", this.schemeExecInfo.getExceOperInfo().getBussiness());
        Long count = iep.get(key, Long.class);
        if (Objects.isNull(iep.get(key, Long.class))) {
            count = Long.valueOf(QueryServiceHelper.queryDataSet(this.getClass().getName(), "iep_businesstask",
                    "entityid", new QFilter("business", "=", schemeExecInfo.getExceOperInfo().getBussiness()).toArray(), null).count("entityid", true));
            iep.put(key, count);
        }
        LOG.info("hasMaxBillType_SIZE {}", count);
        // The comparison is strict, so exactly 1000000 rows still count as processable.
        return count > MAX_BUSINESS_COUNT;
    }

    /**
     * Same cached count check for a DAPW table, keyed by table name; the value is stored inside
     * the result handler.
     */
    private boolean hasDAPWMaxBillType(DBRoute route, String tableName) {
        IAppCache iep = AppCache.get("iep");
        String key = String.format("businesstask-dapw-billtype-%s-count", tableName);
        Long count = iep.get(key, Long.class);
        if (Objects.isNull(iep.get(key, Long.class))) {
            final String sql = "SELECT count(*) FROM " + tableName + "";
            count =
                    DB.query(route, sql, (resultSet -> {
                        // count(*) yields exactly one row, so a single next() positions the cursor
                        // on it.
                        resultSet.next();
                        Long countN = resultSet.getLong(1);
                        iep.put(key, countN);
                        return countN;
                    }));
        }
        LOG.info("hasDAPWMaxBillType_SIZE {}", count);
        return count > MAX_BUSINESS_COUNT;
    }

    /**
     * For automatic runs, first lets removeFailBillId check the id set and records whether failed
     * bills were found. It then re-queries the ids together with commonFilters, so ids that no
     * longer match are dropped. Without an org field, each BillVO gets org 0.
     */
    private List<BillVO> getBillVO(Set<Long> bullIds, String orgFieldName) {
        IntellExceOperInfo exceOperInfo = schemeExecInfo.getExceOperInfo();
        if (ExecuteType.AUTO == exceOperInfo.getExecuteType()) {
            boolean isExist = AbstractExecute.removeFailBillId(bullIds, bullIds, exceOperInfo.getBussiness(), exceOperInfo);
            isExistFailBill.compareAndSet(false, isExist);
        }
        QFilter qfId = new QFilter("id", "in", bullIds);
        QFilter[] filters;
        // With no common filters, the id filter is used alone.
        if (Objects.isNull(commonFilters)) {
            filters = qfId.toArray();
        } else {
            List<QFilter> filter = new ArrayList<>(commonFilters);
            filter.add(qfId);
            filters = filter.toArray(new QFilter[]{});
        }
        DataSet result;
        if (Objects.nonNull(orgFieldName)) {
            //有组织的话就获取组织字段
            result = QueryServiceHelper.queryDataSet(this.getClass().getName(), exceOperInfo.getBussiness(), "id," + orgFieldName, filters, null);

        } else {
            //没有组织的话默认一个0
            orgFieldName = "org";
            result = QueryServiceHelper.queryDataSet(this.getClass().getName(), exceOperInfo.getBussiness(), "id", filters, null).addField("0", orgFieldName);
        }
        List<BillVO> waitingBills = new ArrayList<>(16);
        while (result.hasNext()) {
            Row entry = result.next();
            waitingBills.add(new BillVO(entry.getLong("id"), entry.getLong(orgFieldName)));
        }
        LOG.info(String.format("intell_bill_size: %s", waitingBills.size()));
        // The DataSet is closed once every row has been turned into a BillVO.
        result.close();
        return waitingBills;
    }

    /**
     * Unlike the DataSet variant, the record count is appended before the empty check, so an empty
     * list still adds 0 and writes the cache.
     */
    private void process(List<BillVO> bills) {
        Date execStartDate = new Date();
        IntellExceOperInfo exceOperInfo = schemeExecInfo.getExceOperInfo();

        //获取单据数量
        schemeExecInfo.appendRecordTC(bills.size());
        IntellSchemeExecInfo.execInfoWriteCache(schemeExecInfo);

        if (CollectionUtils.isEmpty(bills)) {
            LOG.info("intell_schema_build_voucher batch: 0, just tag, dont write log.");
            String bussinessName = FormDesignDao.getFormName(exceOperInfo.getBussiness());
            String msg = String.format(ResManager.loadKDString("未获取到符合该方案【%1$s%2$s】操作的前置条件的数据。", "VoucherBatchBuildExecService_1", "bos-ext-fi", new Object[0]), bussinessName, exceOperInfo.getOperName());
            exceOperInfo.setExecDetails(msg);
            return;
        }

        // Groups bill ids by org in a plain list; BillVO equality is not used here, so a repeated
        // bill id stays repeated.
        Map<Long, List<Long>> orgBillGroup = new HashMap<>();
        for (BillVO billVO : bills) {
            if (!orgBillGroup.containsKey(billVO.getOrgId())) {
                orgBillGroup.put(billVO.getOrgId(), new ArrayList<>(16));
            }
            orgBillGroup.get(billVO.getOrgId()).add(billVO.getBillId());

        }
        List<OrgBillGroup> sortedOrgBills = orgBillGroup.entrySet().stream().map(x -> new OrgBillGroup(x.getKey(), x.getValue())).collect(Collectors.toList());
        // compareTo orders the groups by size descending, so the largest org group is submitted
        // first.
        Collections.sort(sortedOrgBills);

        // Hides the 2000 constant with a size of at least 10000, as in the DataSet variant.
        int BATCH_SIZE = Math.max(schemeExecInfo.getExceOperInfo().getEachbatchsize(), 10000);
        List<Long> curBatch = new ArrayList<>(BATCH_SIZE);
        StringBuffer errMsg = new StringBuffer();
        StringBuffer batchErrMsg = null;
        ExecuteStatus operStatus = ExecuteStatus.FINISH;
        Set<ExecuteStatus> operStatusSet = new HashSet<>(3);
        try (final TraceSpan submitSpan = Tracer.create(VoucherBatchBuildExecService.class.getSimpleName(), "submitData");) {
            for (int grpIndex = 0; grpIndex < sortedOrgBills.size(); grpIndex++) {
                OrgBillGroup curGroup = sortedOrgBills.get(grpIndex);
                // For a group of 23000 ids and a batch size of 10000, batchCount is ceil(2.3) = 3,
                // giving the windows [0,10000), [10000,20000) and [20000,23000).
                if (curGroup.count() > BATCH_SIZE) {
                    int batchCount = (int) Math.ceil(curGroup.count() * 1.0 / BATCH_SIZE);
                    for (int batchIndex = 0; batchIndex < batchCount; batchIndex++) {
                        if (IntellExecuteUtil.isStopExcute(schemeExecInfo)) {
                            // Returning here skips the status merge below, so exceOperInfo keeps
                            // whatever status the previous groups wrote.
                            return;
                        }
                        // Full windows are taken while the window end is still below the group
                        // size; the last window ends at count().
                        if (BATCH_SIZE * (batchIndex + 1) < curGroup.count()) {
                            curBatch = curGroup.getBillIds().subList(BATCH_SIZE * batchIndex, BATCH_SIZE * (batchIndex + 1));
                        } else {
                            curBatch = curGroup.getBillIds().subList(BATCH_SIZE * batchIndex, curGroup.count());
                        }
                        batchErrMsg = new StringBuffer();
                        try (final TraceSpan batchSpan = Tracer.create(VoucherBatchBuildExecService.class.getSimpleName(),
                                String.format("submitBatch_%s_%s", curGroup.getOrgId(), curBatch.size()))) {
                            //启动生单操作
                            operStatus = vchBatchExecute.startExecOperation(exceOperInfo.getSchemaId(), bills.size(),
                                    execStartDate, exceOperInfo, batchErrMsg, curBatch);
                            operStatusSet.add(operStatus);

                            LOG.info(String.format("intell_schema_build_voucher curGroup bills: %s, batch: %s, org: %s, status: %s, msg: %s, cost: %s",
                                    bills.size(), curBatch.size(), curGroup.orgId, operStatus, batchErrMsg.toString(), Tracer.getCurrentSpan().getCost()));

                        }
                        if (ExecuteStatus.FAIL == operStatus) {
                            LOG.info(String.format("intell_schema_build_voucher curGroup bills: %s, batch: %s, org: %s, status: %s, msg: %s",
                                    bills.size(), curBatch.size(), curGroup.orgId, operStatus, batchErrMsg));
                        }
                    }
                } else {
                    // A group no larger than the batch size goes out in a single call.
                    curBatch.addAll(curGroup.billIds);
                    batchErrMsg = new StringBuffer();
                    try {
                        try (final TraceSpan batchSpan = Tracer.create(VoucherBatchBuildExecService.class.getSimpleName(),
                                String.format("submitBatch_%s_%s", curGroup.getOrgId(), curBatch.size()))) {

                            //启动生单操作
                            operStatus = vchBatchExecute.startExecOperation(exceOperInfo.getSchemaId(), bills.size(),
                                    new Date(), exceOperInfo, errMsg, curBatch);

                            LOG.info(String.format("intell_schema_build_voucher bills: %s, batch: %s, org: %s, status: %s, msg: %s, cost: %s",
                                    bills.size(), curBatch.size(), curGroup.orgId, operStatus, batchErrMsg, Tracer.getCurrentSpan().getCost()));
                        }
                    } finally {
                        // In a finally block, so the failure line is attempted however the
                        // submission ends.
                        if (ExecuteStatus.FAIL == operStatus) {
                            LOG.info(String.format("intell_schema_build_voucher bills: %s, batch: %s, org: %s, status: %s, msg: %s",
                                    bills.size(), curBatch.size(), curGroup.orgId, operStatus, batchErrMsg));
                        }
                    }
                }
                // Emptied after every group, so ids never carry over into the next org.
                curBatch.clear();

                // The merged status is written after each group, so exceOperInfo shows progress
                // while later groups still run.
                if (operStatusSet.contains(ExecuteStatus.STOP)) {
                    operStatus = ExecuteStatus.STOP;
                } else if (operStatusSet.contains(ExecuteStatus.FAIL)) {
                    operStatus = ExecuteStatus.FAIL;
                }
                exceOperInfo.setExecuteStatus(operStatus);

            }
        } catch (KDBizException e) {
            exceOperInfo.setExecuteStatus(ExecuteStatus.FAIL);
            LOG.error(e);
        }
    }

    /**
     * Bill id paired with its org id; equality and hash use only the bill id.
     */
    private static class BillVO {
        private Long billId;
        private Long orgId;

        public BillVO(Long billId, Long orgId) {
            this.billId = billId;
            this.orgId = orgId;
        }

        public Long getBillId() {
            return billId;
        }

        public void setBillId(Long billId) {
            this.billId = billId;
        }

        public Long getOrgId() {
            return orgId;
        }

        public void setOrgId(Long orgId) {
            this.orgId = orgId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            BillVO billVO = (BillVO) o;
            return Objects.equals(billId, billVO.billId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(billId);
        }

    }

    /**
     * Ordering: for counts 5 and 12, Integer.compare(12, 5) is positive, so the 12-id group sorts
     * first; null compares as smaller.
     */
    private static class OrgBillGroup implements Comparable<OrgBillGroup> {
        private Long orgId;
        private List<Long> billIds;

        public OrgBillGroup(Long orgId, List<Long> billIds){
            this.orgId = orgId;
            this.billIds = billIds;
        }

        /**
         * Null or empty id lists count as 0.
         */
        public int count(){
            if(CollectionUtils.isEmpty(billIds)){
                return 0;
            }
            return billIds.size();
        }

        public Long getOrgId() {
            return orgId;
        }

        public void setOrgId(Long orgId) {
            this.orgId = orgId;
        }

        public List<Long> getBillIds() {
            return billIds;
        }

        public void setBillIds(List<Long> billIds) {
            this.billIds = billIds;
        }

        @Override
        public int compareTo(OrgBillGroup another) {
            if (Objects.isNull(another)) {
                return 1;
            }
            return Integer.compare(another.count(), this.count());
        }
    }

    /**
     * Main org field name from the entity metadata; null when the entity has none.
     */
    public String getEntityOrgFieldName() {
        MainEntityType bizEntityType = EntityMetadataCache.getDataEntityType(schemeExecInfo.getExceOperInfo().getBussiness());
        return bizEntityType.getMainOrg();
    }
    /**
     * Keeps only configured names that are real fields of the entity, without duplicates, e.g.
     * "org,abc,org" with fields {org} gives ["org"].
     */
    private String[] getGroupbys(){
        MainEntityType bizEntityType = EntityMetadataCache.getDataEntityType(schemeExecInfo.getExceOperInfo().getBussiness());
        Set<String> fields = bizEntityType.getFields().keySet();
        String groupbys = schemeExecInfo.getExceOperInfo().getGroupbyscoll();
        return Arrays.stream(groupbys.split(",")).filter(fields::contains).distinct().toArray(String[]::new);
    }
    /**
     * Runs in a new transaction so the status code "3" rows commit on their own: a detail log row,
     * the operation summary and the execution summary.
     */
    private void writeErrorLog(String msg) {
        try (TXHandle handle = TX.requiresNew();) {
            IntellAccountSchemaExecLogDaoNew.insertExceLog(schemeExecInfo.getExceOperInfo(), new Date(), null, "3",
                    operSumLogId, 0, msg, null, vchBatchExecute.traceId);
            IntellAccountSchemaExecLogDao.updateOperSumLog(operSumLogId, "3", new Date(), msg, 0);
            IntellAccountSchemaExecLogDao.updateExecSumLog(sumLogId, "3", new Date());

        }
    }


}
