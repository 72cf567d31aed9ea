/*
 * Runs scheduled automatic-accounting schemes: for each scheme id it stops the schedule if the
 * scheme record is gone, writes a start summary log, and takes a per-scheme distributed lock. With
 * the lock held it loads the scheme's enabled operation entries and target orgs, then runs each
 * operation through an executor chosen by business entity and operation type. IntellSchemeExecInfo
 * is the shared state: it carries status, counters and the current operation from the executors to
 * the end log. Stop flags are cleared before each scheme and again after its operations. The start
 * log comes before the lock so a lock failure can still be recorded against its summary log id.
 */
package kd.fi.iep.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.ext.fi.fa.business.util.FiBillParamUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.bos.util.StringUtils;
import kd.fi.iep.dao.IntellAccountSchemaExecLogDao;
import kd.fi.iep.dao.IntellAccountSchemaExecLogDaoNew;
import kd.fi.iep.enums.ExecuteStatus;
import kd.fi.iep.enums.ExecuteType;
import kd.fi.iep.info.IntellExceOperInfo;
import kd.fi.iep.info.IntellSchemeExecInfo;
import kd.fi.iep.task.impl.GeneralExecute;
import kd.fi.iep.task.impl.InternalTradeExecute;
import kd.fi.iep.task.impl.VchBatchExecute;
import kd.fi.iep.util.IntelAccountingConstant;
import kd.fi.iep.util.IntellExecuteUtil;

/**
 * 单据自动核算执行方案
 *
 */
public class IntellAccountingExecPlan implements IExecuteLog {
    private static final Log logger = LogFactory.getLog("IntellAccountingExecPlan");
    /**
     * 参数：查询字段
     */
    private static final String SRC_SELECT_FIELDS = "id,number,name,executor,executor.name,stoptimerange_starttime,stoptimerange_endtime,failretrystrategy,operationentry.appid,operationentry.appid.number,operationentry.appid.name,operationentry.bussiness,operationentry.entity,operationentry.oper,"
        + "operationentry.datafilter,operationentry.datafilter_tag,operationentry.seq,operationentry.param,operationentry.issingle,operationentry.eachbatchsize,operationentry.groupbyscoll";
    /**
     * Yields one row per org entry of the scheme; getTargetOrgList keeps only positive org ids.
     */
    private static final String TARGET_SELECT_FIELDS = "id,orgentryentity.orgid";
    private final List<Long> schemaList;
    private final String taskId;
    private final ExecuteType type;
    /**
     * Taken from the request context at construction, so every log row written later carries the
     * trace id of the thread that built the plan.
     */
    private final String traceId;

    public IntellAccountingExecPlan(List<Long> schemaList, String taskId, ExecuteType type) {
        this.schemaList = schemaList;
        this.taskId = taskId;
        this.type = type;
        this.traceId = RequestContext.get().getTraceId();
    }

    /**
     * 执行方案
     */
    public void intelSchemaHandler() {
        for (Long intelschemaId : schemaList) {
            IntellExecuteUtil.removeStopFlag(intelschemaId);
            Date execstartdate = new Date(); //执行开始时间
            // Returning here ends the whole loop, so scheme ids later in the list are not
            // processed in this run.
            if (disableScheduleByScheme(intelschemaId))
                return;
            long sumLogId = execSchemeStartLog(intelschemaId);
            try {
                // 获取方案锁，防止同一方案同时执行
                DLock lock = DLock.create(IntelAccountingConstant.getIntellSchemaExecutingKey(intelschemaId)).fastMode();
                try {
                    if (lock.tryLock()) {
                        //清除缓存记录，防止上次执行异常终止影响本次执行
                        IntellSchemeExecInfo.removeIntellExecInfo(intelschemaId);
                        // 将执行中的方案日志置为失败
                        IntellAccountSchemaExecLogDao.updateAllProcessingSchemaFail(intelschemaId, sumLogId);
                        logger.info("智能核算后台调度任务开始执行: " + intelschemaId + " 调度");
                        // 获取方案业务操作
                        List<IntellExceOperInfo> execOperInfoList = getSchemaOperList(intelschemaId);
                        // With no enabled operations the end log is skipped and the summary log
                        // keeps its start state; the finally block still closes the lock.
                        if (execOperInfoList.size() == 0)
                            continue;
                        IntellSchemeExecInfo schemeExecInfo = new IntellSchemeExecInfo(intelschemaId);
                        schemeExecInfo.setExecuteStatus(ExecuteStatus.PROCESSING);
                        schemeExecInfo.setOperTC(execOperInfoList.size());
                        // 获取目标组织
                        List<Long> targetInfoList = getTargetOrgList(intelschemaId);
                        // 执行方案
                        intellShemaExec(intelschemaId, schemeExecInfo, execOperInfoList, targetInfoList, sumLogId);
                        execSchemeEndLog(schemeExecInfo);
                    } else {
                        getLockFail(intelschemaId, sumLogId, execstartdate);
                    }
                } finally {
                    if (lock != null) {
                        lock.close();
                    }
                }
            } catch (Exception e) {
                // Writes the same status code "3" that execSchemeEndLog uses for a failed scheme,
                // with zero records and the exception message.
                IntellAccountSchemaExecLogDao.updateExecSumLog(sumLogId, 0, "3", new Date(), e.getMessage());
                logger.error(e);
            }

        }
    }

    @Override
    public long execSchemeStartLog(long intelschemaId) {
        long sumLogId;
        // 插入执行日志
        sumLogId = IntellAccountSchemaExecLogDao.insertExceSumLog(intelschemaId, new Date(), taskId, type);
        boolean exists = QueryServiceHelper.exists("iep_todaycomplete", intelschemaId);
        if (!exists) {
            DynamicObject dynObj = BusinessDataServiceHelper.newDynamicObject("iep_todaycomplete");
            dynObj.set("id", intelschemaId);
            OperationServiceHelper.executeOperate("save", "iep_todaycomplete", new DynamicObject[] {dynObj}, OperateOption.create());
        }
        return sumLogId;
    }

    /**
     * 更新汇总信息
     */
    @Override
    public void execSchemeEndLog(IntellSchemeExecInfo schemeExecInfo) {
        // 更新汇总信息
        IntellExceOperInfo exceOperInfo = schemeExecInfo.getExceOperInfo();

        DynamicObject dynObj = BusinessDataServiceHelper.loadSingle(schemeExecInfo.getSchemaId(), "iep_todaycomplete");
        dynObj.set("compcount", dynObj.getInt("compcount") + 1);
        dynObj.set("lastexectime", new Date());
        OperationServiceHelper.executeOperate("save", "iep_todaycomplete", new DynamicObject[] {dynObj}, OperateOption.create());
        // STOP maps to "4" and FAIL to "3". Otherwise the scheme is "3" if any operation summary
        // log under this summary has a status other than "2". For example, operations ending 2, 2,
        // 3 give "3", and all 2 give "2".
        String execStatus;
        if (ExecuteStatus.STOP == schemeExecInfo.getExecuteStatus()) {
            execStatus = "4";
        } else if (ExecuteStatus.FAIL == schemeExecInfo.getExecuteStatus()) {
            execStatus = "3";
        } else {
            QFilter qFilter = new QFilter("schemasumlogid", "=", exceOperInfo.getSumLogId());
            qFilter.and("execstatus", "!=", "2");
            boolean exists = QueryServiceHelper.exists("gl_intellopersumlog", qFilter.toArray());
            execStatus = exists ? "3" : "2";
        }
        // Record totals are accumulated on the shared scheme info by the executors during
        // intellShemaExec.
        int successBillSumQty = schemeExecInfo.getRecordTSC();
        int failBillSumQty = schemeExecInfo.getRecordTFC();
        int billSumQty = schemeExecInfo.getRecordTC();
        int failSumPkIdSize = schemeExecInfo.getRecordTFSC();
        IntellAccountSchemaExecLogDao.update2SchemaSumLog(exceOperInfo.getSumLogId(), billSumQty, execStatus, new Date(), failSumPkIdSize, successBillSumQty, failBillSumQty,
            exceOperInfo.getExecuteType());
        // 发送方案执行消息
        MessageService.sendIntellShemaExecMessage(schemeExecInfo.getSchemaId(), exceOperInfo.getSumLogId());
        // 清除 执行方案对象 缓存
        IntellSchemeExecInfo.removeIntellExecInfo(exceOperInfo.getSchemaId());
    }

    private boolean disableScheduleByScheme(Long intelschemaId) {
        // Returns true when the scheme record has been deleted, even if no task record is found to
        // disable.
        boolean exists = QueryServiceHelper.exists("gl_intellexecschema", intelschemaId);
        if (!exists) {// 方案已删除，停用调度计划
            logger.info(" intellexecschema {} not exists", intelschemaId);
            DynamicObject schTask = BusinessDataServiceHelper.loadSingle(taskId, "sch_task");
            if (Objects.nonNull(schTask)) {
                String scheduleId = schTask.getString("schedule");
                // 停用sch_schedule
                OperationServiceHelper.executeOperate("disable", "sch_schedule", new Object[] {scheduleId}, OperateOption.create());
                ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
                scheduleManager.disableSchedule(scheduleId);
            }
            return true;
        }
        return false;
    }

    /**
     * Records a failed attempt when another run holds the scheme lock. It marks the summary log
     * failed with zero records, then writes an operation summary log and a detail log under a
     * pseudo-operation on the scheme entity, so the failure appears in operation-level logs too.
     */
    private void getLockFail(Long intelschemaId, Long sumLogId, Date execstartdate) {
        String msgResult = ResManager.loadKDString("方案还在执行中,本次执行失败", "IntellAccountingExecPlan_6", "fi-iep-formplugin");
        IntellAccountSchemaExecLogDao.updateExecSumLog(sumLogId, 0, ExecuteStatus.FAIL.getStatus(), new Date(), msgResult);
        IntellExceOperInfo info = new IntellExceOperInfo();
        info.setSchemaId(intelschemaId);
        info.setBussiness("gl_intellexecschema");
        info.setAppId("3815fd11000209ac");
        String msgExecuteschema = ResManager.loadKDString("执行方案", "IntellAccountingExecPlan_4", "fi-iep-formplugin");
        info.setOper(msgExecuteschema);
        info.setCreatorId(RequestContext.get().getCurrUserId());
        String msgLock = ResManager.loadKDString("获取锁失败", "IntellAccountingExecPlan_5", "fi-iep-formplugin");
        long operSumLog = IntellAccountSchemaExecLogDao.insertOperSumLog(intelschemaId, sumLogId, execstartdate, info, 0, msgLock);
        IntellAccountSchemaExecLogDaoNew.insertExceLog(info, execstartdate, null, ExecuteStatus.FAIL.getStatus(), operSumLog, 0, msgResult, null, traceId);
        logger.info(IntelAccountingConstant.getIntellSchemaExecutingKey(intelschemaId) + " has been locked.");
    }

    /**
     * 获取方案业务操作
     */
    private List<IntellExceOperInfo> getSchemaOperList(Long intelschemaId) {
        List<IntellExceOperInfo> srcInfoList = new ArrayList<>();
        // The enable filter means a disabled scheme yields no rows and so an empty operation list.
        QFilter statusFilter = new QFilter("enable", "=", '1');
        QFilter idFilter = new QFilter("id", "=", intelschemaId);
        Map<Integer, IntellExceOperInfo> operMap = new HashMap<>();
        try (DataSet srcOrgDataSet =
            QueryServiceHelper.queryDataSet("gl.intelaccounting.srcOrgList", "gl_intellexecschema", SRC_SELECT_FIELDS, new QFilter[] {statusFilter, idFilter},
                "operationentry.seq")) {
            Iterator<Row> srcRows = srcOrgDataSet.iterator();
            while (srcRows.hasNext()) {
                IntellExceOperInfo info = new IntellExceOperInfo();
                Row r = srcRows.next();
                String entity = r.getString("operationentry.entity");
                // A blank or whitespace-only entity falls back to the business field, and the
                // result is used both as the business key and for metadata lookups.
                if (StringUtils.isEmpty(entity) || StringUtils.isEmpty(entity.trim())) {
                    entity = r.getString("operationentry.bussiness");
                }
                info.setFailRetryStrategy(r.getString("failretrystrategy")); // 失败重试策略
                info.setBussiness(entity); // 业务实体 单据实体标识
                info.setOper(r.getString("operationentry.oper"));
                // A non-empty datafilter_tag takes precedence over datafilter as the source of the
                // filter JSON.
                if (StringUtils.isEmpty(r.getString("operationentry.datafilter_tag"))) {
                    info.setDatafilter(getFilter(entity, r.getString("operationentry.datafilter")));
                } else {
                    info.setDatafilter(getFilter(entity, r.getString("operationentry.datafilter_tag"))); // 单据过滤条件标签
                }
                info.setAppId(r.getString("operationentry.appid"));
                info.setAppNumber(r.getString("operationentry.appid.number"));
                info.setAppName(r.getString("operationentry.appid.name"));
                info.setSchemaId(r.getLong("id"));
                info.setSchemaNumber(r.getString("number"));
                info.setSchemaName(r.getString("name"));
                info.setExecuteType(type);
                info.setStopStartTime(r.getInteger("stoptimerange_starttime"));
                info.setStopEndTime(r.getInteger("stoptimerange_endtime"));
                info.setCreatorId(r.getLong("executor"));
                info.setCreatorName(r.getString("executor.name"));
                info.setParams(r.getString("operationentry.param")); // 参数信息，目前聚合数保存在此处
                info.setSeq(r.getInteger("operationentry.seq")); // 序号
                info.setIssingle(r.getBoolean("operationentry.issingle")); // 并发
                // Voucher operations keep the stored batch size as-is. Other operations treat 0 or
                // 10000 as unset and use 50, then take the larger of that and the system
                // parameter, which defaults to 50. For example, stored 0 with parameter 200 gives
                // 200, and stored 300 with no parameter gives 300.
                if (isGenerateVoucherOperation(info)) {
                    info.setEachbatchsize(r.getInteger("operationentry.eachbatchsize")); // 一次事务处理单据数
                } else {
                    int eachbatchsize = r.getInteger("operationentry.eachbatchsize");
                    if (eachbatchsize == 0 || eachbatchsize == 10000) {
                        eachbatchsize = 50;
                    }
                    Integer eachBatchValue = FiBillParamUtil.getIntegerValue("83bfebc8000002ac", "3815fd11000209ac",
                        "prop.fi.iep.intellschema.thread.batchsize", null);
                    int eachBatch = Math.max(Optional.ofNullable(eachBatchValue).orElse(50), eachbatchsize);
                    info.setEachbatchsize(eachBatch);
                }
                info.setGroupbyscoll(r.getString("operationentry.groupbyscoll")); // 分组字段
                // Entries with equal hash values collapse into one, and the later row replaces the
                // earlier.
                operMap.put(info.getHash(), info);
            }
        }
        preSetFilter(operMap);

        srcInfoList.addAll(operMap.values());
        // Ordering follows IntellExceOperInfo's natural order, and execution in intellShemaExec
        // follows this list.
        Collections.sort(srcInfoList);
        return srcInfoList;
    }

    /**
     * 组装执行方案过滤条件(用接口处理后得字段过滤条件及预置条件,若为空,打补丁替换)
     */
    private void preSetFilter(Map<Integer, IntellExceOperInfo> operMap) {

        Integer hash = null;
        Map<Integer, QFilter> defaultMap = new HashMap<>();
        try (DataSet filterDataSet =
            QueryServiceHelper.queryDataSet("gl.intelaccounting.preFilter", "gl_intelloper_filter", "bussiness,hash,datafilter_tag",
                new QFilter[] {new QFilter("hash", "in", operMap.keySet())}, null)) {
            Iterator<Row> srcRows = filterDataSet.iterator();
            while (srcRows.hasNext()) {
                Row r = srcRows.next();
                hash = r.getInteger("hash");
                defaultMap.put(hash, getFilter(r.getString("bussiness"), r.getString("datafilter_tag")));
            }
        }
        QFilter preFilter = null;
        QFilter oldFilter = null;
        IntellExceOperInfo operInfo = null;
        for (Map.Entry<Integer, IntellExceOperInfo> info : operMap.entrySet()) {
            operInfo = info.getValue();
            oldFilter = operInfo.getDatafilter();
            preFilter = defaultMap.get(operInfo.getHash());
            if (Objects.nonNull(oldFilter)) {
                if (Objects.nonNull(preFilter)) {
                    QFilter[] preFilters = preFilter.recombine();
                    for (QFilter pref : preFilters) {
                        String preField = pref.getProperty();
                        // Recomputed per preset condition, so a property added earlier in this
                        // loop counts as present. Given presets on billstatus and org and an own
                        // filter on org and date, only billstatus is added. Given two preset
                        // conditions on billstatus, only the first is added.
                        QFilter[] oldFilters = oldFilter.recombine();
                        boolean hasFilter = true;
                        for (QFilter oldf : oldFilters) {
                            String field = oldf.getProperty();
                            if (Objects.nonNull(preField) && preField.equals(field)) {
                                hasFilter = false;
                                break;
                            }
                        }
                        if (hasFilter) {
                            oldFilter.and(pref);
                        }
                    }
                }
                // The own filter, now possibly extended, is kept, and the preset is replaced by
                // it.
                preFilter = oldFilter;
            }
            info.getValue().setDatafilter(preFilter);
        }
    }

    /**
     * 获取执行的组织
     */
    private List<Long> getTargetOrgList(Long intelschemaId) {
        QFilter statusFilter = new QFilter("enable", "=", '1');
        QFilter idFilter = new QFilter("id", "=", intelschemaId);
        List<Long> targetOrgList = new ArrayList<>();
        try (DataSet targetOrgDataSet =
            QueryServiceHelper.queryDataSet("gl.intelaccounting.targetOrgList", "gl_intellexecschema", TARGET_SELECT_FIELDS, new QFilter[] {statusFilter, idFilter},
                null)) {
            Iterator<Row> targetRows = targetOrgDataSet.iterator();
            while (targetRows.hasNext()) {
                Row r = targetRows.next();
                // Non-positive org ids are skipped; duplicates are not removed.
                if (r.getLong("orgentryentity.orgid") > 0) {
                    targetOrgList.add(r.getLong("orgentryentity.orgid"));
                }
            }
        }
        return targetOrgList;
    }

    /**
     * 执行方案
     */
    private void intellShemaExec(Long intelschemaId, IntellSchemeExecInfo schemeExecInfo, List<IntellExceOperInfo> execOperInfoList, List<Long> targetInfoList, long sumLogId) {
        // One start time is shared by every operation context of this scheme run.
        Date execstartdate = new Date(); // 执行开始时间
        try {
            logger.info("开始执行业务操作...");
            // 执行业务操作
            for (IntellExceOperInfo exceOperInfo : execOperInfoList) {
                // Each operation is registered as the scheme's current operation before the stop
                // check, so the end log sees the last operation reached.
                exceOperInfo.setSumLogId(sumLogId);
                exceOperInfo.setExecuteStatus(ExecuteStatus.PROCESSING);
                schemeExecInfo.setExceOperInfo(exceOperInfo);
                // 判断是否停用状态
                if (ExecuteStatus.STOP == schemeExecInfo.getExecuteStatus() || IntellExecuteUtil.isStopExcute(schemeExecInfo)) {
                    execOperInfoList.forEach(v -> v.setStopRuning(true));
                    return;
                }
                IExceutor exceutor;
                // A fresh context per operation, all sharing the same scheme info, org list and
                // summary log id.
                IntellExecuteContext ctx = new IntellExecuteContext(taskId, type, schemeExecInfo, targetInfoList, sumLogId, traceId, execstartdate);
                // 智能核算-内部交易自动生成凭证
                if (Arrays.asList("ict_relacctrecord", "ict_relcfrecord").contains(exceOperInfo.getBussiness()) && Arrays.asList("pullacct", "pullcf").contains(exceOperInfo.getOper())) {
                    exceutor = new InternalTradeExecute(ctx);
                    exceutor.execute();
                    break;
                }
                // 智能凭证-处理
                if (!isGenerateVoucherOperation(exceOperInfo)) {
                    exceutor = new GeneralExecute(ctx);
                } else {
                    exceutor = new VchBatchExecute(ctx);
                }
                exceutor.execute();
            }
        } catch (Exception e) {
            logger.error(e);
            // Any exception stops the remaining operations and marks the scheme FAIL, which
            // execSchemeEndLog logs as "3".
            schemeExecInfo.setExecuteStatus(ExecuteStatus.FAIL);
        } finally {
            // Clearing the flag here keeps a stop request from carrying over into the next run of
            // the scheme.
            IntellExecuteUtil.removeStopFlag(intelschemaId);
        }
    }

    /**
     * 获取过滤条件
     */
    private QFilter getFilter(String entity, String filter) {
        if (StringUtils.isEmpty(filter)) {
            return null;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Map<String, Object> filterConditionMap = SerializationUtils.fromJsonString(filter, Map.class);

        List<IDataEntityType> dts = new ArrayList<>();
        dts.add(OrmUtils.getDataEntityType(FilterCondition.class));
        dts.add(OrmUtils.getDataEntityType(SimpleFilterRow.class));
        DcJsonSerializer ser = new DcJsonSerializer(dts);
        FilterCondition filterCondition = (FilterCondition)ser.deserializeFromMap(filterConditionMap, null);

        FilterBuilder filterBuilder = new FilterBuilder(type, filterCondition);
        filterBuilder.setUserService(new UserService());
        filterBuilder.setTimeService(new TimeService());
        filterBuilder.buildFilter(false);

        return filterBuilder.getFilterObject().getQFilter();
    }

    /**
     * 是否生成凭证操作
     */
    private boolean isGenerateVoucherOperation(IntellExceOperInfo operInfo) {
        String bussiness = operInfo.getBussiness();
        String operationName = operInfo.getOper();
        List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(bussiness);
        for (Map<String, Object> each : ops) {
            String operationkey = String.valueOf(each.get("key"));
            String type = String.valueOf(each.get("type"));
            if (Objects.nonNull(operationkey) && operationkey.equals(operationName)) {
                return "buildvoucher".equals(type) || "generatevoucher".equals(type);
            }
        }
        return false;
    }

}
