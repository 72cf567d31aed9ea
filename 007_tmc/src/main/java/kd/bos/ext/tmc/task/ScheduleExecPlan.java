/*
 * Runs each schedule proposal id in turn: it clears the stop flag, writes a summary log row and
 * takes a per-proposal distributed lock. Under the lock, "job" proposals go to
 * ScheduleTaskExecutor. Other proposals load their enabled operation entries and target orgs, and
 * each entry runs through VchBatchExecute or ScheduleOperationExecute. After each entry the
 * summary log is updated and a message is sent. ScheduleProposalExecInfo holds the per-proposal
 * status and current entry, and it reaches the executors through a ScheduleExecuteContext built
 * for each entry. The final result string comes from the status of the last log entry.
 */
package kd.bos.ext.tmc.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.ext.tmc.dao.ScheduleSchemaExecLogDao;
import kd.bos.ext.tmc.enums.ScheduleExecuteStatus;
import kd.bos.ext.tmc.enums.ScheduleExecuteType;
import kd.bos.ext.tmc.model.ScheduleExceOperInfo;
import kd.bos.ext.tmc.model.ScheduleProposalExecInfo;
import kd.bos.ext.tmc.task.impl.ScheduleOperationExecute;
import kd.bos.ext.tmc.task.impl.ScheduleTaskExecutor;
import kd.bos.ext.tmc.task.impl.VchBatchExecute;
import kd.bos.ext.tmc.utils.ScheduleExecuteUtil;
import kd.bos.ext.tmc.utils.constant.ScheduleProposalConstant;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.bos.util.StringUtils;

/**
 * 执行调度方案
 *
 */
public class ScheduleExecPlan implements IScheduleExecuteLog {
    /**
     * 日志
     */
    private static final Log logger = LogFactory.getLog("ScheduleExecPlan");

    /**
     * Selecting taskentry fields yields one row per task entry of the proposal, with the header
     * fields repeated on each row.
     */
    private static final String SRC_SELECT_FIELDS = "id,executor,inforeceiver,bussiness,tasktype,bizapp.id,bizfilterconfig_tag," +
            "taskentry.operatename,taskentry.operatekey,taskentry.paramsetting,taskentry.paramcontent,taskentry.seq,taskentry.id," +
            "taskentry.issingle,taskentry.eachbatchsize";

    /**
     * Yields one row per org entry, so each scoped org appears as its own row.
     */
    private static final String TARGET_SELECT_FIELDS = "id,orgentry.org.id";
    /**
     * 存储待定后台任务的定时调度方案
     */
    private final List<Long> schemaList;

    /**
     * 任务Id
     */
    private final String taskId;

    /**
     * 执行方式：实时执行和定时 执行
     */
    private final ScheduleExecuteType type;

    /**
     * 默认执行批次大小
     */
    protected static final int DEFAULT_BATCH_SIZE = 50;

    private final String traceId;


    public ScheduleExecPlan(List<Long> schemaList, String taskId, ScheduleExecuteType type) {
        this.schemaList = schemaList;
        this.taskId = taskId;
        this.type = type;
        // Captured once at construction, so a request context must be current here; every entry's
        // context carries this same trace id.
        this.traceId = RequestContext.get().getTraceId();
    }

    public void scheduleExecute() {
        for (Long scheduleId : this.schemaList) {

            // Cleared before the run so a stop request left over from an earlier run does not halt
            // this one at once.
            ScheduleExecuteUtil.removeStopFlag(scheduleId);

            if (disableSchedule(scheduleId)) {
                // This is a return, not a continue: once a missing proposal is found, no later ids
                // in the list are processed.
                return;
            }
            //方案DO
            DynamicObject scheduleProposal = BusinessDataServiceHelper.loadSingleFromCache(scheduleId, "fcs_schedule_proposal");
            DynamicObject scheLog = execSchemeStartLog(scheduleProposal);
            long sumLogId = scheLog.getLong("id");
            boolean isJobType = "job".equals(scheduleProposal.getString("tasktype"));
            // The lock key is derived from the proposal id, so two runs of the same proposal
            // exclude each other while different proposals can run in parallel; try-with-resources
            // releases it even on continue or exception.
            try (DLock lock = DLock.create(ScheduleProposalConstant.geScheduleSchemaExecutingKey(scheduleId)).fastMode();) {
                // tryLock does not wait; if another run holds the lock, this run is logged as
                // failed through getLockFail.
                if (lock.tryLock()) {
                    // Drops any cached execution info from a previous run before this run starts
                    // its own.
                    ScheduleProposalExecInfo.removeScheduleExecInfo(scheduleId);
                    // 重算时 把其余执行中的策略设置为失败
                    ScheduleSchemaExecLogDao.updateAllProcessingSchemaFail(scheduleId, sumLogId);

                    logger.info("调度方案后台调度任务开始执行: " + scheduleId + " 调度");

                    if (isJobType) {
                        // 扩展job
                        new ScheduleTaskExecutor(taskId, scheduleProposal, scheLog).execute();
                    } else {

                        //查询调度方案对应的操作交易项
                        List<ScheduleExceOperInfo> execOperInfoList = getSchemaOperList(scheduleId);
                        // A continue here still runs the finally block, so the summary log result
                        // is still written (as "failure" unless entries exist).
                        if (execOperInfoList.size() == 0) {
                            // 没有可执行的操作交易项，跳过该方案
                            continue;
                        }

                        ScheduleProposalExecInfo schemeExecInfo = new ScheduleProposalExecInfo(scheduleId);
                        schemeExecInfo.setExecuteStatus(ScheduleExecuteStatus.PROCESSING);
                        schemeExecInfo.setOperTC(execOperInfoList.size());
                        //查询调度范围的组织
                        List<Long> targetInfoList = getTargetOrgList(scheduleId);

                        //开始执行
                        scheduleSchemaExec(scheduleId, schemeExecInfo, execOperInfoList, targetInfoList, sumLogId);

                        //执行结束
                        execSchemeEndLog(schemeExecInfo);

                        // Any status other than FAIL, including PROCESSING or STOP, becomes
                        // SUCCESS at this point.
                        if (ScheduleExecuteStatus.FAIL != schemeExecInfo.getExecuteStatus()) {
                            schemeExecInfo.setExecuteStatus(ScheduleExecuteStatus.SUCCESS);
                        }
                    }
                } else {
                    getLockFail(sumLogId);
                }

            } catch (Exception ex) {
                // Reached for exceptions outside scheduleSchemaExec (lock, job executor, queries),
                // which catches its own; the summary log is marked FAIL with the exception
                // message.
                ScheduleSchemaExecLogDao.updateExecSumLog(sumLogId,
                        ScheduleExecuteStatus.FAIL.getStatus(), new Date(),
                        ex.getMessage());
                logger.error(ex);
            } finally {
                String result = "failure";

                // Reloads the summary log so entry rows written during the run are seen.
                DynamicObject schemaSumLog = BusinessDataServiceHelper.loadSingleFromCache(scheLog.getPkValue(), "fcs_schedule_log");
                List<String> statusList = schemaSumLog.getDynamicObjectCollection("entryentity").stream().map(t -> t.getString("executestatus")).collect(Collectors.toList());
                // Only the last entry decides. For example, [success, fail] gives "failure" and
                // [fail, stop] gives "stop". With no entries the result stays "failure".
                if (statusList.size() > 0) {
                    String status = statusList.get(statusList.size() - 1);
                    result = ScheduleExecuteStatus.SUCCESS.getStatus().equals(status) ? "success" : result;
                    result = ScheduleExecuteStatus.STOP.getStatus().equals(status) ? "stop" : result;
                }
                ScheduleSchemaExecLogDao.updateExecLogResult(sumLogId, result);
            }
        }
    }


    /**
     * Takes the schema id from the current operation entry, which scheduleSchemaExec sets on its
     * first pass; the list is never empty when this is called.
     */
    @Override
    public void execSchemeEndLog(ScheduleProposalExecInfo schemeExecInfo) {
        ScheduleExceOperInfo exceOperInfo = schemeExecInfo.getExceOperInfo();
        ScheduleProposalExecInfo.removeScheduleExecInfo(exceOperInfo.getSchemaId());
    }

    /**
     * Used when the lock is held by another run; it records FAIL with a localized "still
     * executing" message.
     */
    private void getLockFail(Long sumLogId) {
        String msgResult = ResManager.loadKDString("方案还在执行中,本次执行失败。", "ScheduleExecPlan_1", "bos-ext-tmc", new Object[0]);
        ScheduleSchemaExecLogDao.updateExecSumLog(sumLogId,
                ScheduleExecuteStatus.FAIL.getStatus(), new Date(),
                msgResult);
    }

    /**
     * 按执行顺序 执行方案操作
     */
    private void scheduleSchemaExec(Long schemaId, ScheduleProposalExecInfo schemeExecInfo, List<ScheduleExceOperInfo> execOperInfoList, List<Long> targetInfoList, long sumLogId) {
        // 开始执行时间
        Date execstartdate = new Date();
        // Exceptions from any entry are caught here: the scheme is marked FAIL, the summary log
        // records the message, and the remaining entries are skipped.
        try {
            logger.info("开始执行业务操作...");
            // 按执行顺序执行操作交易项
            QFilter fscheduleSchemaIdFilter = new QFilter("id", "=", schemaId);

            // Loaded once to provide the number, name and receiver for the per-entry messages.
            DynamicObject schemaSum = BusinessDataServiceHelper.loadSingle("fcs_schedule_proposal", "id,number,name,inforeceiver",
                    new QFilter[]{fscheduleSchemaIdFilter});

            for (ScheduleExceOperInfo exceOperInfo : execOperInfoList) {

                // These are set before the stop check so the entry that was about to run is the
                // scheme's current entry even when stopping.
                exceOperInfo.setSumLogId(sumLogId);
                exceOperInfo.setExecuteStatus(ScheduleExecuteStatus.PROCESSING);
                schemeExecInfo.setExceOperInfo(exceOperInfo);

                // Checked before each entry. On stop, every entry in the list is flagged
                // stop-running, including ones already finished, and the loop ends.
                if (ScheduleExecuteStatus.STOP == schemeExecInfo.getExecuteStatus() || ScheduleExecuteUtil.isStopExcute(schemeExecInfo)) {
                    execOperInfoList.forEach(v -> v.setStopRuning(true));
                    break;
                }

                // A fresh context is built per entry, but execstartdate is shared by all entries
                // of this run.
                ScheduleExecuteContext ctx = new ScheduleExecuteContext(this.taskId, this.type, schemeExecInfo
                        , targetInfoList, sumLogId, this.traceId, execstartdate);
                //操作类型的任务
                if ("operation".equals(exceOperInfo.getTaskType())) {
                    // Only the "generatevoucher" operation key goes to the voucher batch executor;
                    // every other operation key goes to the generic operation executor.
                    if (isGenerateVoucherOperation(exceOperInfo)) {
                        //凭证生成
                        new VchBatchExecute(ctx).execute();
                    } else {
                        new ScheduleOperationExecute(ctx).execute();
                    }
                }

                // Runs for every entry, even when the task type is not "operation" and nothing was
                // executed; it writes that entry's counts, status and details.
                ScheduleSchemaExecLogDao.update2SchemaSumLog(exceOperInfo.getSumLogId(),
                        exceOperInfo.getTaskId(), exceOperInfo.getOperRTC(),
                        exceOperInfo.getExecuteStatus().getStatus(), new Date(),
                        0,
                        exceOperInfo.getOperRTSC(),
                        exceOperInfo.getOperRTFC(),
                        exceOperInfo.getExecuteType(),
                        exceOperInfo.getExecDetails());
                //发送消息
                MessageService.sendScheduleShemaExecMessage(schemaSum, exceOperInfo);
            }
        } catch (Exception ex) {
            logger.error(ex);
            schemeExecInfo.setExecuteStatus(ScheduleExecuteStatus.FAIL);
            ScheduleSchemaExecLogDao.updateExecSumLog(sumLogId,
                    ScheduleExecuteStatus.FAIL.getStatus(), new Date(),
                    ex.getMessage());
        } finally {
            // Clears the flag again so a stop issued during this run does not affect the next run.
            ScheduleExecuteUtil.removeStopFlag(schemaId);
        }
    }

    /**
     * 查询调度方案对应的操作交易项
     */
    private List<ScheduleExceOperInfo> getSchemaOperList(Long schemaId) {

        // A disabled proposal returns no rows, so the list is empty and scheduleExecute skips the
        // proposal; rows come back ordered by taskentry.seq.
        QFilter statusFilter = new QFilter("enable", "=", '1');
        QFilter idFilter = new QFilter("id", "=", schemaId);
        List<ScheduleExceOperInfo> srcInfoList = new ArrayList<>();
        try (DataSet srcOrgDataSet = QueryServiceHelper.queryDataSet("fcs_schedule_proposal.getSchemaOperList",
                "fcs_schedule_proposal", SRC_SELECT_FIELDS, new QFilter[]{statusFilter, idFilter}, "taskentry.seq")) {
            Iterator<Row> srcRows = srcOrgDataSet.iterator();

            while (srcRows.hasNext()) {
                ScheduleExceOperInfo info = new ScheduleExceOperInfo();
                Row r = srcRows.next();
                info.setTaskType(r.getString("tasktype"));
                info.setAppId(r.getString("bizapp.id"));
                String entity = r.getString("bussiness");
                info.setBussiness(entity);
                info.setOper(r.getString("taskentry.operatekey"));
                info.setOperName(r.getString("taskentry.operatename"));
                info.setTaskId(r.getLong("taskentry.id"));
                info.setSchemaId(r.getLong("id"));
                info.setExecuteType(this.type);
                info.setCreatorId(r.getLong("executor"));
                info.setInfoReceiver(r.getLong("inforeceiver"));

                info.setSeq(r.getInteger("taskentry.seq"));
                info.setIssingle(r.getBoolean("taskentry.issingle"));
                // A batch size of zero falls back to DEFAULT_BATCH_SIZE: 0 becomes 50, while 20
                // stays 20.
                int eachbatchsize = r.getInteger("taskentry.eachbatchsize");
                if (eachbatchsize == 0) {
                    eachbatchsize = DEFAULT_BATCH_SIZE;
                }
                info.setEachbatchsize(eachbatchsize);
                info.setParams(r.getString("taskentry.paramcontent"));
                // Every row carries the same header tag, so the same filter is rebuilt for each
                // entry.
                info.setDatafilter(this.getFilter(entity, r.getString("bizfilterconfig_tag")));
                srcInfoList.add(info);
            }
        }

        // Re-sorts by ScheduleExceOperInfo's natural ordering, which sets the execution order used
        // by scheduleSchemaExec.
        Collections.sort(srcInfoList);
        return srcInfoList;
    }

    /**
     * 查询调度范围 组织
     */
    private List<Long> getTargetOrgList(Long schemaId) {
        QFilter statusFilter = new QFilter("enable", "=", '1');
        QFilter idFilter = new QFilter("id", "=", schemaId);
        List<Long> targetOrgList = new ArrayList<>();
        try (DataSet targetOrgDataSet = QueryServiceHelper.queryDataSet("fcs.scheduleproposal.targetOrgList", "fcs_schedule_proposal", TARGET_SELECT_FIELDS,
                new QFilter[]{statusFilter, idFilter}, null)) {
            Iterator<Row> targetRows = targetOrgDataSet.iterator();
            while (targetRows.hasNext()) {
                Row r = targetRows.next();
                // Only positive org ids are kept, so rows with no usable org do not enter the
                // target list.
                if (r.getLong("orgentry.org.id") > 0) {
                    // 组织 Id
                    targetOrgList.add(r.getLong("orgentry.org.id"));
                }
            }
        }
        return targetOrgList;
    }

    @Override
    public DynamicObject execSchemeStartLog(DynamicObject schedule) {
        // The returned row's id becomes sumLogId, which every later log update for this run
        // targets.
        return ScheduleSchemaExecLogDao.insertExceSumLog(schedule,
                new Date(), this.taskId, this.type);
    }


    /**
     * Returns true when the proposal record no longer exists; the platform schedule behind this
     * task is then disabled both through the "disable" operation and through ScheduleManager, so
     * it no longer fires for a deleted proposal.
     */
    private boolean disableSchedule(Long scheduleProposalId) {
        boolean exists = QueryServiceHelper.exists("fcs_schedule_proposal", scheduleProposalId);
        if (!exists) {
            logger.info(" scheduleexecschema {} not exists", scheduleProposalId);
            DynamicObject schTask = BusinessDataServiceHelper.loadSingle(taskId, "sch_task");
            if (Objects.nonNull(schTask)) {
                String scheduleId = schTask.getString("schedule");
                OperationServiceHelper.executeOperate("disable", "sch_schedule", new Object[]{scheduleId}, OperateOption.create());
                ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
                scheduleManager.disableSchedule(scheduleId);
            }
            return true;
        }
        return false;
    }


    /**
     * 是否是凭证生成
     */
    private boolean isGenerateVoucherOperation(ScheduleExceOperInfo operInfo) {
        String oper = operInfo.getOper();
        return "generatevoucher".equals(oper);
    }


    private QFilter getFilter(String entity, String filter) {
        // An empty tag yields null, so no data filter is applied to the entry.
        if (StringUtils.isEmpty(filter)) {
            return null;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        // The tag holds a JSON CRCondition; its filter condition is built into a QFilter against
        // the business entity's metadata, with a UserService for user-related conditions.
        CRCondition conditionObj = SerializationUtils.fromJsonString(filter, CRCondition.class);
        FilterCondition filterCondition = conditionObj.getFilterCondition();
        FilterBuilder filterBuilder = new FilterBuilder(type, filterCondition);
        filterBuilder.setUserService(new UserService());
        filterBuilder.buildFilter(false);
        return filterBuilder.getFilterObject().getQFilter();
    }
}
