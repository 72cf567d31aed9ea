/*
 * Gathers the ids of bills that an automatic voucher-generation scheme should act on, then submits
 * them in batches grouped by organization. executeBatch first pulls candidates from the entity's
 * _DAPW table. While fewer than 100,000 have been found, it also pulls from iep_businesstask rows
 * for the entity. Only when both sources yield nothing does it scan the entity itself. Every
 * source converts ids in chunks of 2,000 through getBillVO, which reapplies the shared filters and
 * attaches each bill's main organization. process then groups the deduplicated bills by
 * organization, hands each batch to VchBatchExecute and folds the batch results into the
 * operation's status; a stop request is checked before each chunk and batch.
 */
package kd.bos.ext.tmc.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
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
import kd.bos.ext.tmc.dao.FormDesignDao;
import kd.bos.ext.tmc.dao.ScheduleSchemaExecLogDao;
import kd.bos.ext.tmc.enums.ScheduleExecuteStatus;
import kd.bos.ext.tmc.enums.ScheduleExecuteType;
import kd.bos.ext.tmc.model.ScheduleExceOperInfo;
import kd.bos.ext.tmc.model.ScheduleProposalExecInfo;
import kd.bos.ext.tmc.task.impl.VchBatchExecute;
import kd.bos.ext.tmc.utils.ScheduleExecuteUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * 自动生成凭证方案执行服务
 */
public class VoucherBatchBuildExecService {

    private static final Log LOG = LogFactory.getLog(VoucherBatchBuildExecService.class);
    /**
     * Upper bound on candidates gathered from the _DAPW table and the business-task table. It is
     * checked only between chunks, so the list can pass it by up to one chunk's result.
     */
    private static final int MAX_PROCESS_RECORDS = 100000;
    /**
     * Row count above which the _DAPW table or the business-task rows are skipped entirely as a
     * source.
     */
    private static final int MAX_BUSINESS_COUNT = 1000000;
    /**
     * 单次查询数量默认值
     */
    protected static final int BATCH_SIZE = 2000;
    /**
     * 当前执行的方案信息
     */
    private ScheduleProposalExecInfo schemeExecInfo;
    /**
     * 共用的过滤条件
     */
    private List<QFilter> commonFilters;
    private String scheduleTaskId;
    private ScheduleExecuteType paramType;
    private long sumLogId;
    /**
     * sumLogId and operSumLogId are only used by writeErrorLog, to mark the summary logs as
     * failed.
     */
    private long operSumLogId;
    private VchBatchExecute vchBatchExecute;

    /**
     * Only stores its arguments; no query runs until executeBatch is called.
     */
    public VoucherBatchBuildExecService(ScheduleProposalExecInfo schemeExecInfo, List<QFilter> commonDataFilters,
                                        String taskId, ScheduleExecuteType taskParamType,
                                        long sumLogId, long operSumLogId, VchBatchExecute vchBatchExecute) {
        this.schemeExecInfo = schemeExecInfo;
        this.commonFilters = commonDataFilters;
        this.scheduleTaskId = taskId;
        this.paramType = taskParamType;
        this.sumLogId = sumLogId;
        this.operSumLogId = operSumLogId;
        this.vchBatchExecute = vchBatchExecute;
    }

    /**
     * 执行自动化方案
     * 按组织分批
     */
    public void executeBatch() {
        try {
            String orgFieldName = getEntityOrgFieldName();
            List<BillVO> waitingBills = new ArrayList<>(16);

            getIdByTableDapw( orgFieldName,waitingBills);
            LOG.info(" getIdByTableDapw_size {}",waitingBills.size());


            // The business-task source is consulted only while the _DAPW table left room under the
            // cap. Both sources add to the same list.
            if(waitingBills.size() < MAX_PROCESS_RECORDS) {

                getIdByBusinessTask(orgFieldName,waitingBills);
                LOG.info(" getIdByBusinessTask_size {}",waitingBills.size());
            }


            // Falls back to scanning the entity with the shared filters only when neither index
            // source produced a bill.
            if(waitingBills.size() == 0) {
                getIdByBill(orgFieldName,waitingBills);
            }

            LOG.info(" waitingBills_size {}",waitingBills.size());

            // BillVO equality uses the bill id alone, so a bill found by several sources is kept
            // once. It keeps the organization from the first source that added it, the _DAPW table
            // before the business tasks.
            Set<BillVO> bills = new HashSet<>(waitingBills);

            process(new ArrayList<>(bills));
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            // Any exception from collecting or processing ends the run here instead of
            // propagating. The failure is written to the logs only when a non-zero operation
            // summary log id was supplied.
            if (operSumLogId != 0) {
                writeErrorLog(e.getMessage());
            }
        }
    }

    /**
     * Scans every id of the business entity that matches the shared filters and converts them
     * 2,000 at a time. A stop request abandons the pending chunk but keeps the bills already
     * added.
     */
    private void getIdByBill( String orgFieldName,List<BillVO> waitingBills) {
        Set<Long> billIds = new HashSet<>(16);
        try (DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                schemeExecInfo.getExceOperInfo().getBussiness(),"id",
                this.commonFilters.toArray(new QFilter[0]), null)) {
        while(rows.hasNext()){
            Row next = rows.next();
            billIds.add(next.getLong("id"));
            // The check also fires when no row follows, so the last partial chunk is flushed. For
            // example, 4,500 matching rows are converted as chunks of 2,000, 2,000 and 500.
            if(billIds.size()==BATCH_SIZE||!rows.hasNext()){
                // 已停止
                if (ScheduleExecuteUtil.isStopExcute(schemeExecInfo)) {
                    break;
                }
                // 实体的组织字段
                waitingBills.addAll(getBillVO(billIds,orgFieldName));
                billIds.clear();
            }
        }
        }
    }

    /**
     * Reads source bill ids, highest first, from a companion table named after the entity table's
     * alias plus _DAPW. This happens only when that table exists and holds no more than 1,000,000
     * rows.
     */
    private void getIdByTableDapw(String orgFieldName,List<BillVO> waitingBills) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(
                schemeExecInfo.getExceOperInfo().getBussiness());

        DBRoute dbRouteKey = DBRoute.of(dataEntityType.getDBRouteKey());
        String tableName = dataEntityType.getAlias()+ "_DAPW";
        boolean exitsTable = DB.exitsTable(dbRouteKey, tableName);
        if(exitsTable){

            if(hasDAPWMaxBillType(dbRouteKey, tableName)) {
                return ;
            }

            String sqlQuery = "SELECT fsourcebillid FROM "+tableName+" ORDER BY fsourcebillid DESC";
            DB.query(dbRouteKey,sqlQuery,rs->{

                Set<Long> sourcebillIdlst = new HashSet<>(16);

                boolean hasNext = rs.next();
                // Stops taking rows once the list reaches MAX_PROCESS_RECORDS. The list grows only
                // when a chunk is flushed, so no partial chunk is left pending at that point.
                while(waitingBills.size() < MAX_PROCESS_RECORDS) {

                    if (hasNext) {
                        sourcebillIdlst.add(rs.getLong("fsourcebillid"));
                        // Because of short-circuiting, the cursor advances here only when the
                        // chunk size is not a multiple of 2,000. After a full chunk is flushed,
                        // the same row is read again into the next chunk, and the repeated id is
                        // later collapsed by the HashSet in executeBatch.
                        if ((sourcebillIdlst.size() % BATCH_SIZE == 0) || !(hasNext = rs.next())) {


                            // 已停止
                            if (ScheduleExecuteUtil.isStopExcute(schemeExecInfo)) {
                                // Returning from the callback stops reading. Chunks already
                                // converted stay in waitingBills.
                                return null;
                            }

                            // 实体的组织字段
                            waitingBills.addAll(getBillVO(sourcebillIdlst, orgFieldName));
                            sourcebillIdlst.clear();

                        }
                    }
                    if(!hasNext){
                        break;
                    }
                }

                return null;
            });

        }
    }

    /**
     * Collects entity ids recorded in iep_businesstask for this business entity, highest ids
     * first. It is skipped when more than 1,000,000 such rows exist.
     */
    private void getIdByBusinessTask(String orgFieldName,List<BillVO> waitingBills) {


        if(hasMaxBillType()) {
            return ;
        }
        try (DataSet successBusinessData = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "iep_businesstask",
                "entityid",
                new QFilter("business","=", schemeExecInfo.getExceOperInfo().getBussiness()).toArray(),
                "entityid desc")) {

            Set<Long> entityids = new HashSet<>(16);
            while(successBusinessData.hasNext() && waitingBills.size() < MAX_PROCESS_RECORDS){
                entityids.add(successBusinessData.next().getLong("entityid"));
                // Keeps reading until the chunk size is a multiple of 2,000 or the rows run out,
                // then flushes. The set ignores repeated ids within a chunk.
                if(entityids.size()%BATCH_SIZE!=0&&successBusinessData.hasNext()){continue;}
                // 已停止
                if (ScheduleExecuteUtil.isStopExcute(schemeExecInfo)) {
                    return;
                }
                // 实体的组织字段
                waitingBills.addAll(getBillVO(entityids,orgFieldName));
                entityids.clear();
            }
        }

    }

    /**
     * Counts the business-task rows for this entity and stores the number in the iep application
     * cache under a per-entity key. Later calls reuse the cached count while the entry is present
     * instead of querying again.
     */
    private boolean hasMaxBillType() {
        IAppCache iep = AppCache.get("iep");
        String key = String.format("businesstask-billtype-%s-count", schemeExecInfo.getExceOperInfo().getBussiness());
        Long count = iep.get(key,Long.class);
        if(Objects.isNull(iep.get(key,Long.class))) {
            count = (long)QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "iep_businesstask",
                    "entityid",
                    new QFilter("business","=", schemeExecInfo.getExceOperInfo().getBussiness()).toArray(),
                    null).count("entityid",true);
            iep.put(key,count);
        }
        LOG.info("hasMaxBillType_SIZE {}",count);
        return count > MAX_BUSINESS_COUNT?true:false;
    }

    /**
     * Same threshold check for the _DAPW table, keyed by table name. The count(*) result is put
     * into the cache inside the query callback.
     */
    private boolean hasDAPWMaxBillType(DBRoute route, String tableName) {
        IAppCache iep = AppCache.get("iep");
        String key = String.format("businesstask-dapw-billtype-%s-count", tableName);
        Long count = iep.get(key,Long.class);
        if(Objects.isNull(iep.get(key,Long.class))) {

            String sql ="SELECT count(*) FROM "+tableName+"";

            count = DB.query(route,sql,resultSet -> {
                // count(*) returns a single row, so one next() positions the cursor on it.
                resultSet.next();
                Long countN = resultSet.getLong(1);
                iep.put(key,countN);
                return countN;
            });

        }
        LOG.info("hasDAPWMaxBillType_SIZE {}",count);
        return count > MAX_BUSINESS_COUNT?true:false;
    }

    /**
     * Turns a chunk of ids back into BillVOs by re-querying the entity with id in the chunk plus
     * the shared filters. Ids from the index tables that no longer satisfy those filters therefore
     * drop out here.
     */
    private List<BillVO> getBillVO(Set<Long> bullIds,String orgFieldName) {

        ScheduleExceOperInfo exceOperInfo = this.schemeExecInfo.getExceOperInfo();
        QFilter qfId = new
                QFilter("id","in",bullIds);

        QFilter[] filters;
        if(Objects.isNull(this.commonFilters)){
           filters = qfId.toArray();
        }else {
            // Copies the shared list so that adding the id filter does not change commonFilters
            // for later chunks.
            List<QFilter> filter = new ArrayList<>(this.commonFilters);
            filter.add(qfId);
            filters =  filter.toArray(new QFilter[0]);
        }

        DataSet result;
        // Without a main organization field, the query instead adds a column named org computed
        // from the expression "0". Every such bill then carries the same org id and forms one
        // group in process.
        if(Objects.nonNull(orgFieldName)) {
             result = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    exceOperInfo.getBussiness(),"id," + orgFieldName,
                    filters, null);
        }
        else {
            orgFieldName= "org";
             result = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                     exceOperInfo.getBussiness(),"id",
                     filters, null).addField("0",orgFieldName);
        }

        List<BillVO> waitingBills = new ArrayList<>(16);
        while (result.hasNext()) {
            Row entry = result.next();
            waitingBills.add(new BillVO(entry.getLong("id"),entry.getLong(orgFieldName)));
        }

        LOG.info(String.format("intell_bill_size: %s", waitingBills.size()));
        result.close();
        return waitingBills;
    }

    private void process(List<BillVO> bills) {
        Date execStartDate = new Date();
        ScheduleExceOperInfo exceOperInfo = this.schemeExecInfo.getExceOperInfo();

        // The candidate count is appended to the scheme info and written to the cache before the
        // empty check, so it is recorded even when nothing is submitted.
        this.schemeExecInfo.appendRecordTC(bills.size());
        ScheduleProposalExecInfo.execInfoWriteCache(this.schemeExecInfo);

        // An empty candidate list marks the operation FAIL with a message naming the form and the
        // operation, and nothing is submitted.
        if (CollectionUtils.isEmpty(bills)) {
            // 重复跑 不写日志
            LOG.info("intell_schema_build_voucher batch: 0, just tag, dont write log.");
            // 设计面名
            String bussinessName = FormDesignDao.getDesignFormName(exceOperInfo.getBussiness());
            // 未获取到符合当前方案的数据
            String msg = String.format(ResManager.loadKDString(
                            "未获取到符合该方案【%1$s%2$s】操作的前置条件的数据。", "VoucherBatchBuildExecService_1", "bos-ext-tmc"),
                    bussinessName, exceOperInfo.getOperName());
            exceOperInfo.setExecDetails(msg);
            exceOperInfo.setExecuteStatus(ScheduleExecuteStatus.FAIL);
            return;
        }
        // Builds a map from organization id to that organization's bill ids, keeping the order in
        // which bills arrive.
        Map<Long, List<Long>> orgBillGroup = new HashMap<>();
        for (BillVO billVO : bills) {

            if (!orgBillGroup.containsKey(billVO.getOrgId())) {
                orgBillGroup.put(billVO.getOrgId(), new ArrayList<>(16));
            }
            orgBillGroup.get(billVO.getOrgId()).add(billVO.getBillId());

        }
        // OrgBillGroup sorts by descending bill count, so the largest organization is submitted
        // first.
        List<OrgBillGroup> sortedOrgBills = orgBillGroup.entrySet().stream()
                .map(x -> new OrgBillGroup(x.getKey(), x.getValue()))
                .sorted()
                .collect(Collectors.toList());
        //单次执行数量
        int BATCH_SIZE = Math.max(this.schemeExecInfo.getExceOperInfo().getEachbatchsize(), 10000);
        List<Long> curBatch = new ArrayList<>(BATCH_SIZE);
        StringBuffer batchErrMsg = null;
        ScheduleExecuteStatus operStatus = ScheduleExecuteStatus.FAIL;
        Set<ScheduleExecuteStatus> operStatusSet = new HashSet<>(3);
        try (TraceSpan submitSpan = Tracer.create(VoucherBatchBuildExecService.class.getSimpleName(), "submitData")) {
            groupLoop:
            for (OrgBillGroup curGroup : sortedOrgBills) {

                if (curGroup.count() > BATCH_SIZE) {

                    // Example: 25,000 bills with a batch size of 10,000 give 3 batches. They cover
                    // indexes 0 to 10,000, 10,000 to 20,000, and 20,000 to 25,000, the last one
                    // taken by the else branch below.
                    int batchCount = (int) Math.ceil(curGroup.count() * 1.0 / BATCH_SIZE);
                    for (int batchIndex = 0; batchIndex < batchCount; batchIndex++) {

                         // 已停止
                        if (ScheduleExecuteUtil.isStopExcute(this.schemeExecInfo)) {
                            break groupLoop;
                        }
                        if (BATCH_SIZE * (batchIndex + 1) < curGroup.count()) {
                            curBatch = curGroup.getBillIds().subList(BATCH_SIZE * batchIndex,
                                    BATCH_SIZE * (batchIndex + 1));
                        } else {
                            curBatch = curGroup.getBillIds().subList(BATCH_SIZE * batchIndex, curGroup.count());
                        }

                        batchErrMsg = new StringBuffer();

                        try (TraceSpan batchSpan = Tracer.create(VoucherBatchBuildExecService.class.getSimpleName(),
                                String.format("submitBatch_%s_%s", curGroup.getOrgId(), curBatch.size()))) {

                            // Each call receives the total candidate count, the run's start time
                            // and a fresh message buffer. The operation's details are overwritten
                            // per batch, so they end up holding the last batch's message.
                            operStatus = this.vchBatchExecute.startExecOperation(exceOperInfo.getSchemaId(), bills.size(),
                                    execStartDate, batchErrMsg, curBatch, true);
                            operStatusSet.add(operStatus);
                            exceOperInfo.setExecDetails(batchErrMsg.toString());
                            LOG.info(String.format(
                                    "intell_schema_build_voucher curGroup bills: %s, batch: %s, org: %s, status: %s, msg: %s, cost: %s", bills.size(),
                                    curBatch.size(), curGroup.orgId, operStatus, batchErrMsg.toString(), Tracer.getCurrentSpan().getCost()));
                        }
                        if (ScheduleExecuteStatus.FAIL == operStatus) {
                            LOG.info(String.format(
                                    "intell_schema_build_voucher curGroup bills: %s, batch: %s, org: %s, status: %s, msg: %s",
                                    bills.size(), curBatch.size(), curGroup.orgId, operStatus, batchErrMsg));
                        }

                    }
                } else {
                    // A group no larger than the batch size is submitted as a single batch.
                    curBatch.addAll(curGroup.billIds);
                    batchErrMsg = new StringBuffer();
                    try {
                        try (TraceSpan batchSpan = Tracer.create(VoucherBatchBuildExecService.class.getSimpleName(),
                                String.format("submitBatch_%s_%s", curGroup.getOrgId(),
                                        curBatch.size()))) {

                            // Unlike split batches, this path passes the current time rather than
                            // the run's start time.
                            operStatus = this.vchBatchExecute.startExecOperation(exceOperInfo.getSchemaId(), bills.size(),
                                    new Date(), batchErrMsg, curBatch, true);
                            operStatusSet.add(operStatus);
                            exceOperInfo.setExecDetails(batchErrMsg.toString());
                            LOG.info(String.format(
                                    "intell_schema_build_voucher bills: %s, batch: %s, org: %s, status: %s, msg: %s, cost: %s", bills.size(),
                                    curBatch.size(), curGroup.orgId, operStatus, batchErrMsg,
                                    Tracer.getCurrentSpan().getCost()));
                        }
                    }finally {
                        // The finally block logs whenever the last known status is FAIL, even if
                        // startExecOperation threw. The exception still leaves the loop, and only
                        // KDBizException is caught below.
                        if (ScheduleExecuteStatus.FAIL == operStatus) {
                            LOG.info(String.format("intell_schema_build_voucher bills: %s, batch: %s, org: %s, status: %s, msg: %s", bills.size(),
                                    curBatch.size(), curGroup.orgId, operStatus, batchErrMsg));
                        }
                    }
                }
                // curBatch is reused for the next group, so it is emptied here.
                curBatch.clear();
                // After each group, the status is the most severe seen so far: STOP outranks FAIL,
                // and FAIL outranks the latest batch's own status.
                if (operStatusSet.contains(ScheduleExecuteStatus.STOP)) {
                    operStatus = ScheduleExecuteStatus.STOP;
                } else if (operStatusSet.contains(ScheduleExecuteStatus.FAIL)) {
                    operStatus = ScheduleExecuteStatus.FAIL;
                }
                exceOperInfo.setExecuteStatus(operStatus);

            }

        } catch (KDBizException e) {
            exceOperInfo.setExecuteStatus(ScheduleExecuteStatus.FAIL);

            LOG.error(e);
        }
    }

    /**
     * Pairs a bill id with its organization id. Equality and hashCode use only billId, so two
     * entries for the same bill are equal whatever their organizations.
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
     * An organization with its bill ids. The natural order is by descending bill count, and a null
     * argument compares as smaller.
     */
    private static class OrgBillGroup implements Comparable<OrgBillGroup> {
        private Long orgId;
        private List<Long> billIds;

        public OrgBillGroup(Long orgId, List<Long> billIds) {
            this.orgId = orgId;
            this.billIds = billIds;
        }

        public int count() {
            if (CollectionUtils.isEmpty(this.billIds)) {
                return 0;
            }
            return this.billIds.size();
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
     * Returns the business entity's main-organization field name. It may be null, a case getBillVO
     * handles by using a constant organization.
     */
    public String getEntityOrgFieldName() {
        MainEntityType bizEntityType =
                EntityMetadataCache.getDataEntityType(schemeExecInfo.getExceOperInfo().getBussiness());
        return bizEntityType.getMainOrg();
    }

    /**
     * 生成凭证写错误日志
     */
    private void writeErrorLog(String msg) {

        try (TXHandle handle = TX.requiresNew()) {
            try {
                DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("fcs_scheduledetail_log");
                ScheduleSchemaExecLogDao.createExeLog(this.schemeExecInfo.getExceOperInfo(), new Date(), logObj,
                        null, ScheduleExecuteStatus.FAIL.getStatus(), 0, msg, vchBatchExecute.traceId);
                SaveServiceHelper.save(new DynamicObject[]{logObj});

                ScheduleSchemaExecLogDao.updateOperSumLog(this.operSumLogId, ScheduleExecuteStatus.FAIL.getStatus(),
                        new Date(), msg);
                ScheduleSchemaExecLogDao.updateExecSumLog(this.sumLogId, ScheduleExecuteStatus.FAIL.getStatus(), new Date(),
                        msg);
            } catch (Exception e1) {
                handle.markRollback();
                LOG.error("生成凭证写错误日志失败:", e1);
            }
        }
    }

}
