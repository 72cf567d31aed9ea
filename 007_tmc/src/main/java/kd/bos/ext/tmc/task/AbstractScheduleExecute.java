/*
 * Runs one scheduled bill operation over batches of ids and records the results in logs and in the
 * shared ScheduleProposalExecInfo cache. execute() calls the start hook, then the subclass's
 * doExecute(), then the end hook. The start hook opens an operation summary log, and the end hook
 * closes the operation in the cache and writes the success and failure totals. startExecOperation
 * handles one batch: it checks the stop flag, calls the subclass's invokeOperation, sorts the ids
 * into successes and failures, adds the counts to the cache and inserts detail logs.
 * getExceDataCollectionFilter builds the query filters for the bill type and target organizations.
 */
package kd.bos.ext.tmc.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.ext.tmc.dao.FormDesignDao;
import kd.bos.ext.tmc.dao.ScheduleSchemaExecLogDao;
import kd.bos.ext.tmc.enums.ScheduleExecuteStatus;
import kd.bos.ext.tmc.model.ScheduleExceOperInfo;
import kd.bos.ext.tmc.model.ScheduleProposalExecInfo;
import kd.bos.ext.tmc.utils.ScheduleExecuteUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * <p>任务业务操作</p>
 */
public abstract class AbstractScheduleExecute implements IScheduleExceutor, IScheduleExecuteLog {
    /**
     * A single static logger is shared by every subclass instance, and all entries are tagged with
     * this class name.
     */
    protected final static Log logger = LogFactory.getLog(AbstractScheduleExecute.class.getName());
    /**
     * 任务调度方案执行上下文对象
     */
    protected ScheduleExecuteContext ctx;

    /**
     * 跟踪号
     */
    protected String traceId;

    /**
     * traceId is copied once from the context here, and the per-batch detail logs use that copy.
     */
    public AbstractScheduleExecute(ScheduleExecuteContext ctx) {
        this.ctx = ctx;
        traceId = ctx.getTraceId();
    }

    /**
     * The order matters: the start hook stores the summary log id that the end hook later updates,
     * and doExecute runs between the two.
     */
    @Override
    public void execute() {
        // 开始执行操作
        execOperStarLog();
        // 执行具体操作
        doExecute();
        // 结束执行操作
        execOperEndLog();
    }


    /**
     * 执行具体操作，不同实现需要重写此方法
     */
    protected abstract void doExecute();

    /**
     * 开始执行操作日志
     */
    @Override
    public void execOperStarLog() {
        // 1. 获取调度方案的执行操作信息
        ScheduleProposalExecInfo schemeExecInfo = ctx.getSchemeExecInfo();
        // The scheme is marked in progress before the summary row is inserted, and the later cache
        // write publishes that flag.
        schemeExecInfo.setProgress(true);
        ScheduleExceOperInfo exceOperInfo = schemeExecInfo.getExceOperInfo();
        // 单据+操作 名称
        String operName = FormDesignDao.getOperationName(exceOperInfo.getBussiness(),exceOperInfo.getOper());
        exceOperInfo.setOperName(operName);

        // 2. 开始执行操作，新建该操作的执行日志，计划执行0条记录
        long operSumLogId = ScheduleSchemaExecLogDao.insertOperSumLog(exceOperInfo.getSchemaId(), ctx.getSumLogId(), ctx.getExecstartdate(), exceOperInfo, 0, "");
        // The new summary log id is kept on the operation info so that execOperEndLog updates this
        // same row with the final counts.
        exceOperInfo.setOperLogId(operSumLogId);

        // 写缓存
        ScheduleProposalExecInfo.execInfoWriteCache(schemeExecInfo);
    }

    @Override
    public void execOperEndLog() {
        // 1. 获取操作的执行信息
        ScheduleExceOperInfo exceOperInfo = ctx.getSchemeExecInfo().getExceOperInfo();

        ScheduleProposalExecInfo schemeExecInfo = ctx.getSchemeExecInfo();
        // 操作全部执行完成，缓存设置当前操作结束执行
        schemeExecInfo.setOperTCC();
        // 写缓存
        ScheduleProposalExecInfo.execInfoWriteCache(schemeExecInfo);

        // 2. 操作全部执行完后，更新该操作的执行日志:成功/失败记录数
        ScheduleSchemaExecLogDao.update2OperSumLog(exceOperInfo.getOperLogId(), exceOperInfo.getExecuteStatus().getStatus(), new Date(), exceOperInfo.getExecDetails(), exceOperInfo.getOperRTC(), exceOperInfo.getOperRTSC(), exceOperInfo.getOperRTFC());

        // 操作执行总数为0条时，在新事务中记录一条失败明细日志
        if (exceOperInfo.getOperRTC() == 0) {
            // When the operation processed zero records, a FAIL detail row is written in its own
            // new transaction. A save error rolls back only that transaction and is logged, not
            // thrown, so the end hook still completes.
            try (TXHandle handle= TX.requiresNew()) {
                try {
                    DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("fcs_scheduledetail_log");
                    ScheduleSchemaExecLogDao.createExeLog(schemeExecInfo.getExceOperInfo(), new Date(), logObj, null, ScheduleExecuteStatus.FAIL.getStatus(), 0, exceOperInfo.getExecDetails(), ctx.getTraceId());

                    // 插入日志表
                    SaveServiceHelper.save(new DynamicObject[]{logObj});
                } catch (Exception e) {
                    handle.markRollback();
                    logger.error("任务调度后台事务日志，执行成功的单据，插入日志数据发生报错:" + e);
                }
            }
        }

    }

    /**
     * 获取任务执行满足的条件
     * @return 过滤条件集合
     */
    protected List<QFilter> getExceDataCollectionFilter() {
        List<QFilter> dataFilter = null;
        // 获取操作的执行信息
        ScheduleExceOperInfo exceOperInfo = ctx.getSchemeExecInfo().getExceOperInfo();
        // 1. 创建该业务实体的实体类型
        MainEntityType type = EntityMetadataCache.getDataEntityType(exceOperInfo.getBussiness());

        // 2. 构造满足执行条件的过滤条件
        dataFilter = new ArrayList<>(16);
        // 单据的查询条件
        QFilter datafilter = exceOperInfo.getDatafilter();
        // Only a configured filter is transformed; base-data paths in it are rewritten to id lists
        // by filterTransformation.
        if (datafilter != null) {
            QFilter[] filters = filterTransformation(datafilter, type);
            dataFilter.addAll(Arrays.asList(filters));
        }
        // 单据的采集条件：主组织
        String mainOrgField = type.getMainOrg();
        // The main-organization restriction is added only when the entity has a main org field and
        // the target list is non-empty. With no targets, the query is not limited by organization,
        // and the returned list may be empty.
        if (StringUtils.isNotEmpty(mainOrgField) && !ctx.getTargetInfoList().isEmpty()) {
            dataFilter.add(new QFilter(mainOrgField, "in", ctx.getTargetInfoList()));
        }
        return dataFilter;
    }

    /**
     * 任务调度方案执行
     * @param scheduleSchemaId  调度方案id
     * @param count 次数，为0时记录开始执行时间
     * @param execstartdate 开始执行时间
     * @param errorMessage 错误消息
     * @param processObj 本次批次数据id集合
     * @param isVoucher 是否凭证
     * @return 执行状态
     */
    public ScheduleExecuteStatus startExecOperation(long scheduleSchemaId, int count, Date execstartdate, StringBuffer errorMessage, List<Long> processObj, boolean isVoucher) {
        // 操作批处理实现
        try {
            // Any exception, including a null id list or an invocation error rethrown below,
            // becomes FAIL. The message is appended to errorMessage followed by ';'.
            return exceOperAndExceLog(scheduleSchemaId, execstartdate, count, processObj.toArray(), isVoucher);
        } catch (Exception e) {
            errorMessage.append(e).append(';');
            logger.error("scheduleSchemaId:" + scheduleSchemaId + "执行单据操作发生错误:", e);
            return ScheduleExecuteStatus.FAIL;
        }
    }

    /**
     * 执行操作和写执行日志
     * @param scheduleSchemaId 调度方案id
     * @param execstartdate 开始执行时间
     * @param count 次数
     * @param objs 本次批次数据id
     * @param isVoucher 是否凭证
     * @return 执行状态
     */
    private ScheduleExecuteStatus exceOperAndExceLog(Long scheduleSchemaId, Date execstartdate, int count, Object[] objs, boolean isVoucher) {
        ScheduleExceOperInfo exceOperInfo = ctx.getSchemeExecInfo().getExceOperInfo();
        // A requested stop returns STOP before the operation runs, and no detail logs or counts
        // are recorded for the batch.
        if (ScheduleExecuteUtil.isStopExcute(ctx.getSchemeExecInfo())) {
            return ScheduleExecuteStatus.STOP;
        }
        OperationResult rtn;
        try {
            // 调用单据操作
            OperateOption option = OperateOption.create();
            // Every configured parameter is passed to the operation as a string variable, and null
            // values become an empty string.
            JSONObject params = exceOperInfo.getParams();
            if (params != null) {
                for (String key : params.keySet()) {
                    Object value = params.get(key);
                    option.setVariableValue(key, value == null ? "" : value.toString());
                }
            }
            logger.info(String.format("进行单据操作调用，scheduleSchemaId：%d bill:%s  oper:%s curbatch:%s", scheduleSchemaId, exceOperInfo.getBussiness(), exceOperInfo.getOper(), objs.length));
            long startTime = System.currentTimeMillis();
            rtn = invokeOperation(objs, option);
            long endTime = System.currentTimeMillis();
            Long seconds = endTime - startTime;
            logger.info(String.format("单据操作调用耗时：%dms，scheduleSchemaId：%d", seconds, scheduleSchemaId));
            logger.info("单据操作调用结果：scheduleSchemaId：{}，rtn：{}", scheduleSchemaId, rtn.toString());
        } catch (Exception e) {
            // When the invocation throws, every id in the batch is logged as FAIL with the
            // exception message. The cache gets 0 successes and objs.length failures, and the
            // exception is rethrown. The start date is passed to the log only for the first batch
            // (count == 0).
            logger.error("任务调度单据操作调用报错：" + e);
            exceOperInfo.setExecDetails(e.getMessage());
            ScheduleSchemaExecLogDao.batchInsertExceLog(exceOperInfo, count == 0 ? execstartdate : null, objs, ScheduleExecuteStatus.FAIL.getStatus(), e.getMessage(), traceId);
            // 更新执行日志缓存信息
            batchUpdateCache(0, objs.length);
            throw e;
        }
        // errorMap maps a primary key to its joined error messages; errors without a primary key
        // are stored under the key "0".
        Map<Object, String> errorMap = new HashMap<>();
        // 组合错误信息到字段：
        billPKErrorMapping(errorMap, rtn.getAllErrorOrValidateInfo());
        if (!errorMap.isEmpty()) {
            logger.info("任务调度方案调用明细记录日志处理: scheduleSchemaId：{}，errorMap：{}", scheduleSchemaId, errorMap);
        }
        List<Object> successPkIds = rtn.getSuccessPkIds();
        List<Object> errorObjs = new ArrayList<>(errorMap.keySet());
        // 获取所有成功的操作的数据id，转成字符串
        Set<String> successPkIdStr = successPkIds.stream().map(String::valueOf).collect(Collectors.toSet());
        logger.info("单据操作调用结果：scheduleSchemaId：{}，successPkIdStr：{}， errorMap：{}，objs：{}", scheduleSchemaId, successPkIdStr, errorMap, JSON.toJSONString(objs));
        // 获取所有错误的操作的数据id，转成字符串
        Set<String> errorObjsStr = errorObjs.stream().map(String::valueOf).collect(Collectors.toSet());
        // 由于凭证生成不能一条条判别，所以直接用批次判别即可
        if (isVoucher && errorMap.get("0")!=null){
            // For vouchers, any error without a key fails the whole batch. For example, objs [11,
            // 12] with {"0": "x"} gives 0 successes, errorObjs [11, 12], and adds 11→"x" and
            // 12→"x" as Long keys.
            successPkIds.clear();
            successPkIdStr.clear();
            errorObjs = new ArrayList<>(objs.length);
            for (Object o : objs) {
                errorObjs.add(o);
                String errorMsg=errorMap.get("0");
                errorMap.put(Long.valueOf(o.toString()), errorMsg);
            }
        }else{// 默认判断
            // 循环本次批量操作数据id集合
            for (Object objId : objs) {
                // Null ids are skipped, so they are counted neither as success nor as failure.
                if (Objects.nonNull(objId)) {
                    // 数据id转成字符串
                    String objIdStr = String.valueOf(objId);
                    // 从错误数据map集合查询，获取指定单据id的错误信息，如果有：
                    String errorId = errorMap.get(objId);
                    // The lookup uses objId itself as the key, so it matches only error keys equal
                    // to that object.
                    if (!StringUtils.isNull(errorId)) {
                        // 在成功id集合中移除本次操作错误的数据id
                        successPkIds.remove(objId);
                        successPkIdStr.remove(objIdStr);
                    }
                    // isSuccess becomes true when objIdStr appears as a substring of any success
                    // id string, not only on an exact match.
                    AtomicBoolean isSuccess = new AtomicBoolean(false);
                    successPkIdStr.forEach(o -> {
                        if (o.contains(objIdStr)) {
                            isSuccess.set(true);
                        }
                    });
                    /**
                     * 当前数据id：
                     * 1、在成功id集合中不存在，并且在错误id集合中也不存在，则认定为是本次操作成功的，如果没有提交等操作则成功id集合是空的，但是错误id集合肯定包含当前数据id，所以添加判断：成功id集合不是空并且错误id集合不是空
                     * 2、错误id集合中不存在，但是value没有错误信息，则存入错误信息
                     */
                    if (!successPkIdStr.contains(objIdStr) && !errorObjsStr.contains(objIdStr) && !isSuccess.get() && (successPkIdStr.isEmpty() || !errorMap.isEmpty())) {
                        // 在失败id集合中添加本次操作错误的数据id
                        errorObjs.add(objId);
                        // 如果错误map中没有当前数据id的错误记录，则重新添加错误数据记录
                        if (StringUtils.isNull(errorId)) {
                            // An id found neither among successes nor errors counts as failed only
                            // if there are no successes or errorMap is non-empty, and it takes the
                            // result's overall message. With objs [5] and no successes or errors,
                            // 5 fails. With objs [5, 6], successes {5} and no errors, 6 is counted
                            // nowhere. Because this put fills errorMap, every later unmatched id
                            // in the same batch also fails.
                            errorMap.put(Long.valueOf(objId.toString()), rtn.getMessage());
                        }
                    }
                }
            }
        }


        // The success count is the size of the string set after removals. The failure count
        // includes every errorMap key, so in the default path a "0" entry counts as one failure.
        int successPkIdSize = successPkIdStr.size();
        int failPkIdSize = errorObjs.size();
        logger.info("单据操作调用结果：scheduleSchemaId：{}，successPkIdSize：{}，failPkIdSize：{}", scheduleSchemaId, successPkIdSize, failPkIdSize);

        // 更新执行日志缓存信息
        batchUpdateCache(successPkIdSize, failPkIdSize);

        // 记录处理明细
        ScheduleSchemaExecLogDao.batchInsertExceLog(exceOperInfo, count == 0 ? execstartdate : null, Arrays.asList(objs), errorObjs, errorMap, traceId);

        // The batch succeeds only when no failure id remains.
        return errorObjs.isEmpty() ? ScheduleExecuteStatus.SUCCESS : ScheduleExecuteStatus.FAIL;
    }

    /**
     * 方法中涉及更新缓存，修改缓存中本次操作执行的成功/失败的记录数
     * @param successPkIdSize 本次执行的成功的记录数
     * @param failPkIdSize 本次执行的失败的记录数
     */
    private void batchUpdateCache(int successPkIdSize, int failPkIdSize) {
        // The batch counts are added to the operation in the shared execution info, and then the
        // whole info is rewritten to the cache.
        ScheduleProposalExecInfo execInfo = ctx.getSchemeExecInfo();
        // 本次成功错误数追加到缓存对应的操作
        execInfo.appendExecRecord(successPkIdSize, failPkIdSize);
        batchUpdateCache();
    }

    @Override
    public void batchUpdateCache() {
        // 更新缓存的执行日志
        ScheduleProposalExecInfo.execInfoWriteCache(ctx.getSchemeExecInfo());
    }

    /**
     * List<IOperateInfo>错误集合信息转成Map格式收集
     *
     * @param pkErrorMap 主键与错误信息的映射
     * @param errorInfoList 错误信息集合
     */
    private void billPKErrorMapping(Map<Object, String> pkErrorMap, List<IOperateInfo> errorInfoList) {
        // Messages for the same key are joined with ';'; for example, errors "a" and "b" for pk 7
        // give "a;b".
        for (IOperateInfo ori : errorInfoList) {
            // 没有主键的错误信息归到"0"下
            Object pk = Optional.ofNullable(ori.getPkValue()).orElse("0");
            String error = ori.getMessage();
            String value = pkErrorMap.get(pk);
            if (value != null) {
                String newError = value + ";" + error;
                pkErrorMap.put(pk, newError);
            } else {
                pkErrorMap.put(pk, error);
            }
        }
    }

    /**
     * 调用单据操作
     *
     * @param objs 数据id
     * @param option 操作参数
     * @return 操作结果
     */
    protected abstract OperationResult invokeOperation(Object[] objs, OperateOption option);

    /**
     * 用来兼容查询的筛选条件中有基础资料字段的情况
     * 使用二次查询获取这个基础资料的id信息，然后传入到新的过滤器中（物料名称 in (1,2,3)）
     *
     * @param filter filter
     * @param vmeta  本次操作的单据实体entity
     * @return 转换后的过滤条件
     */
    private static QFilter[] filterTransformation(QFilter filter, MainEntityType vmeta) {
        // recombine() splits the filter into top-level parts, and each part is checked for a
        // single non-nested base-data path.
        QFilter[] newFilter = filter.recombine();
        // 需要替换的条件
        Map<Integer, QFilter> replaceFilter = new HashMap<>(2);
        for (int i = 0; i < newFilter.length; i++) {
            QFilter item = newFilter[i];
            // 必须不是嵌套条件
            List<QFilter.QFilterNest> nests = item.getNests(false);
            if (nests.size() == 0) {
                String p = item.getProperty();
                // Only dotted properties whose first segment is a base-data field are rewritten.
                // For example, "material.name = x" queries the material entity with "name = x",
                // and the part becomes "material in (ids)".
                if (p.indexOf('.') != -1) {
                    // 获取条件中的基础资料字段
                    String[] ps = p.split("\\.");
                    DynamicProperty dp = vmeta.getProperty(ps[0]);
                    if (dp instanceof BasedataProp) {
                        BasedataProp bp = (BasedataProp) dp;
                        QFilter baseQ = item.copy();
                        // Only the text after the first dot is kept, so deeper paths remain a path
                        // on the base entity.
                        baseQ.__setProperty(p.substring(p.indexOf('.') + 1));
                        // 二次查询这些基础资料id
                        List<Object> baseIds = QueryServiceHelper.queryPrimaryKeys(bp.getBaseEntityId(), baseQ.toArray(), null, -1);
                        // The part is replaced only when the query returns fewer than 100000 ids;
                        // otherwise the original dotted filter is kept.
                        if (baseIds.size() < 100000) {
                            QFilter newQ = new QFilter(ps[0], "in", baseIds);
                            replaceFilter.put(i, newQ);
                        }
                    }
                }
            }
        }
        // Replacements are applied after the loop by index, so the array keeps its original order
        // and length.
        for (Map.Entry<Integer, QFilter> me : replaceFilter.entrySet()) {
            newFilter[me.getKey()] = me.getValue();
        }
        return newFilter;
    }
}
