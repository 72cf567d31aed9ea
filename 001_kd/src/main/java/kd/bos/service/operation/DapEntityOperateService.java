/*
 * Runs a bill operation by ids along one of two paths: generating vouchers, or creating subledger
 * and general ledger entries. The choice comes from a "build_mode" option or the system create
 * mode. Each path collects field keys, loads the bills in batches into a sub entity type and hands
 * them to excute(DynamicObject[]). If anything fails, the path marks the result failed, clears the
 * success ids and forces the shared progress entry under getGenerateProcessKey() to 100 with an
 * error text. After release(), ids that did not load are reported as errors. The static get reads
 * ai_sysparam values through a distributed cache, and addDefaultValidator uses it to add a
 * configured validator.
 */
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.ext.fi.ai.dap.cache.CacheHelper;
import kd.bos.ext.fi.ai.dap.cache.CacheModule;
import kd.bos.ext.fi.ai.dap.cache.DistributeCache;
import kd.bos.ext.fi.ai.v2.fah.BuildXLAAndGLUtils;
import kd.bos.ext.fi.ai.v2.fah.constant.CreateXlaMode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ExceptionUtils;

/**
 * Subclasses supply getGenerateProcessKey(), which both failure paths use to find and update the
 * progress entry in the GenerateVoucherTaskProcess cache.
 */
public abstract class DapEntityOperateService extends EntityOperateService {

    /**
     * Label for the operate log; beginMothed and endMothed are called with this same label so the
     * two entries pair up.
     */
    private static final String EXCUTE_IDS = "excute(ids)";

    /**
     * Stays null until a load succeeds on this instance; notExistRecords treats null as an empty
     * load.
     */
    private DynamicObject[] dataEntities;

    private static final Log logger = LogFactory.getLog(DapEntityOperateService.class);

    /**
     * Used only by the static get for system parameters; the failure paths fetch their own handle
     * to the same cache module for progress updates.
     */
    private static final DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);
    public static final String ENTITYNAME = "ai_sysparam";
    private static final String KEY = "key";
    private static final String VALUE = "value";

    /**
     * Stored for keys missing from ai_sysparam so later lookups skip the query; get turns it back
     * into null, so a parameter whose stored value is literally "NULL" also reads as null.
     */
    private static final String NULL = "NULL";

    /**
     * Cache key under which a JSON progress map is kept; the failure paths read it, change it and
     * write it back.
     */
    public abstract String getGenerateProcessKey();

    @Override
    public OperationResult excute(final Object[] ids) throws Exception {
        String buildMode = getOption().getVariableValue("build_mode", null);
        //强制不生成业务凭证
        if("false".equalsIgnoreCase(buildMode)){
            return getVoucherOperationResult(ids);
        }
        //强制生成业务凭证
        if("true".equalsIgnoreCase(buildMode)){
            return buildXlaAndGlOpeRssult(ids);
        }
        //系统设置的生成模式
        String mode = BuildXLAAndGLUtils.createXlaMode();
        //强制生成
        if (CreateXlaMode.DAP_NEW_CUS.getCode().equals(mode)) {
            return buildXlaAndGlOpeRssult(ids);
        } else if (CreateXlaMode.DAP_REG_NEW.getCode().equals(mode) || CreateXlaMode.DAP_REG_OPTION.getCode().equals(mode)) {//根据登记的单据判断是否生成
            // The registered-bill check is asked about this operation's entity type and a set
            // built from the given ids; only a true answer leads to the ledger path.
            if(BuildXLAAndGLUtils.checkHasRegBillWithData(getOperationContext().getEntityTypeId(), BuildXLAAndGLUtils.buildSetData(ids))){
                return buildXlaAndGlOpeRssult(ids);
            }
        }
        return getVoucherOperationResult(ids);
    }

    /**
     * 获取单据凭证
     */
    private OperationResult getVoucherOperationResult(final Object[] ids) {

        // The span is closed by try-with-resources when the method returns, on success and on the
        // handled failure path alike.
        try (TraceSpan span = Tracer.create("opservice",
                String.format("EntityOperationService.excute.%s.size(%s)", this.operationKey, ids.length));) {
            this.getOperateLog().beginMothed(EXCUTE_IDS, null);

            // The bill count is the number of ids requested, not the number later loaded; missing
            // ones are reported separately by notExistRecords.
            this.getOperationResult().setBillCount(ids.length);

            logger.info("--DAP--excute:ids:"+ids.length);

            final Object[] exeIds = ids;

            try {

                final List<String> fieldKeys = new ArrayList<>();

                // Field keys are gathered in a fixed order: service defaults, then id-based keys,
                // then plugins and business rules through the event args. The sub entity type is
                // built only after all of these, so any field a plugin adds is still loaded.
                this.preparePropertys(fieldKeys);

                this.preparePropertys(exeIds, fieldKeys);

                this.getOperateLog().beginMothed("firePreparePropertys()", null);

                final PreparePropertysEventArgs args = new PreparePropertysEventArgs();
                args.setFieldKeys(fieldKeys);
                this.getPlugInProxy().firePreparePropertys(args);

                this.firePreparePropertys(args);

                this.getOperateLog().endMothed("firePreparePropertys()", null);

                logger.info("--DAP--this.billEntityType.getName():" + this.billEntityType.getName() + ";fieldKeys:" + fieldKeys);
                this.subEntityType = EntityMetadataCache.getSubDataEntityType(this.billEntityType.getName(), fieldKeys);


                // =================分批查询数据=================
                List<Object> asList = Arrays.asList(exeIds);

                // Bills are loaded one batch at a time from the lists that splitbatch returns for
                // a size of 500, and the results are appended into one list.
                List<List<Object>> splitbatch = DapBuildVoucherCommonUtil.splitbatch(asList,500);
                List<DynamicObject> alldata = new ArrayList<>(8);

                logger.info("--DAP--splitbatch:"+splitbatch.size());

                for (List<Object> spb : splitbatch) {
                    DynamicObject[] load = BusinessDataReader.load(spb.toArray(), subEntityType, Boolean.TRUE);
                    alldata.addAll(Arrays.asList(load));
                }

                DynamicObject[] objs = alldata.toArray(new DynamicObject[0]);
                //--分批查询数据
                logger.info("--DAP--objs:"+objs.length);

                // Builds the log text with at most five ids. Example: 7 ids give "1,2,3,4,5...
                // total 7 bills", because i=5 appends the total and breaks.
                if (this.getOperateLog().isWriteLog()) {
                    final StringBuilder sb = new StringBuilder();
                    sb.append("EntityOperateService.excute(ids[");
                    for (int i = 0; i < exeIds.length; i++) {
                        if (i < 5) {
                            if (i > 0) {
                                sb.append(",");
                            }
                            sb.append(String.valueOf(exeIds[i]));
                        } else {
                            sb.append("... total ").append(exeIds.length).append(" bills");
                            break;
                        }
                    }
                    sb.append("]): ");
                    sb.append("get ").append(objs == null ? "0" : String.valueOf(objs.length)).append(" bills, ");
                    sb.append("fields: ").append(String.join(",", new HashSet<>(fieldKeys)));
                    this.getOperateLog().endMothed(EXCUTE_IDS, sb.toString());
                }

                // An empty load throws here, but the catch below turns it into a failed result
                // instead of letting it escape.
                if (objs == null || objs.length == 0) {
                    this.getOperateLog().endMothed(EXCUTE_IDS, "EntityOperateService.excute(ids): load bill failed, return");
                    throw new KDBizException(BosErrorCode.operationFailed,
                            ResManager.loadKDString("数据已不存在，请刷新页面。", "EntityOperateService_19",
                                    "bos-mservice-operation"));
                }

                logger.info("--DAP--this.dataEntities111111:"+this.dataEntities);
                // The loaded bills are passed to the base class and also kept in this class's own
                // field, which the context, excute and notExistRecords read.
                this.setDataEntities(objs);

                dataEntities = objs;
                logger.info("--DAP--this.dataEntities222222:"+this.dataEntities);

                this.getOperationContext().setDataEntities(this.dataEntities);

                // Runs the base operation, including validators and plugins, on the loaded bills;
                // its exceptions are handled by the catch below.
                this.excute(this.dataEntities);

            } catch (Exception e) {
                logger.info("--DAP--exception:"+ExceptionUtils.getExceptionStackTraceMessage(e));
                // The exception report is written in a new transaction so it does not depend on
                // the outer transaction. If writing it fails, only that transaction is rolled back
                // and the throwable is swallowed, so the result handling below still runs.
                try (TXHandle txHandle = TX.requiresNew()) {
                    try {
                        DapVoucherUtil.generateNewExceptionReport(e, this.billEntityType.getName(), e.getMessage(), null);
                    } catch (Throwable throwable) {
                        txHandle.markRollback();
                    }
                }
                // 记录异常并退出
                this.getOperationResult().setSuccess(false);

                this.getOperationResult().setMessage(e.getMessage());
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setLevel(ErrorLevel.Warning);
                operateErrorInfo.setMessage(e.getMessage());
                operateErrorInfo.setTitle(ResManager.loadKDString("生成凭证","DapOperationResultHelper_0","bos-ext-fi"));
                this.getOperationResult().addErrorInfo(operateErrorInfo);
                this.getOperationResult().setShowMessage(true);

                // 前面成功的数据都认为失败了
                this.getOperationResult().getSuccessPkIds().clear();

                //异常后将进度条置为100%，防止卡死
                DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);
                // Read-modify-write of the progress map: other keys already stored are kept,
                // currProgress is set to 100 and currProgress_error gets the message. When no
                // entry exists, a new map holds just these two keys.
                String cacheData = distributeCache.get(this.getGenerateProcessKey());
                Map<String, Object> cacheDataMap = new HashMap<>(8);
                if (cacheData != null) {
                    cacheDataMap = SerializationUtils.fromJsonString(cacheData, Map.class);
                }
                String currTaskKey = "currProgress";
                cacheDataMap.put(currTaskKey, 100);
                cacheDataMap.put(currTaskKey + "_error", ResManager.loadKDString(
                        "凭证生成异常，请查看生成报告。", "DapEntityOperateService_11", "fi-ai-mservice"));
                distributeCache.put(this.getGenerateProcessKey(), SerializationUtils.toJsonString(cacheDataMap));

            } finally {
                // release() runs on success and failure alike, before the missing-id check below.
                this.release();
            }
            // When no load has succeeded on this instance, dataEntities is still null and is
            // treated as empty, so every non-blank, non-zero id is reported as missing.
            this.notExistRecords(exeIds, this.dataEntities);
            return this.getOperationResult();
        }
    }


    /**
     * 获取子分类账和总账
     */
    private OperationResult buildXlaAndGlOpeRssult(final Object[] ids) {

        // Follows the same flow as the voucher path. It differs in its error title and progress
        // text, and it writes no exception report on failure.
        try (TraceSpan span = Tracer.create("opservice",
                String.format("EntityOperationService.excute.%s.size(%s)", this.operationKey, ids.length));) {
            this.getOperateLog().beginMothed(EXCUTE_IDS, null);

            this.getOperationResult().setBillCount(ids.length);

            final Object[] exeIds = ids;

            try {

                final List<String> fieldKeys = new ArrayList<>();

                this.preparePropertys(fieldKeys);

                this.preparePropertys(exeIds, fieldKeys);

                this.getOperateLog().beginMothed("firePreparePropertys()", null);

                final PreparePropertysEventArgs args = new PreparePropertysEventArgs();
                args.setFieldKeys(fieldKeys);
                this.getPlugInProxy().firePreparePropertys(args);

                this.firePreparePropertys(args);

                this.getOperateLog().endMothed("firePreparePropertys()", null);

                this.subEntityType = EntityMetadataCache.getSubDataEntityType(this.billEntityType.getName(), fieldKeys);

                // =================分批查询数据=================
                List<Object> asList = Arrays.asList(exeIds);

                List<List<Object>> splitBatch = DapBuildVoucherCommonUtil.splitbatch(asList,500);
                List<DynamicObject> alldata = new ArrayList<>(8);

                for (List<Object> spb : splitBatch) {
                    DynamicObject[] load = BusinessDataReader.load(spb.toArray(), subEntityType, Boolean.TRUE);
                    alldata.addAll(Arrays.asList(load));
                }

                // toArray on the collected list yields an empty array rather than null, so the
                // length checks below need no null guard.
                DynamicObject[] objs = alldata.toArray(new DynamicObject[0]);
                //--分批查询数据
                if (this.getOperateLog().isWriteLog()) {
                    final StringBuilder sb = new StringBuilder();
                    sb.append("EntityOperateService.excute(ids[");
                    for (int i = 0; i < exeIds.length; i++) {
                        if (i < 5) {
                            if (i > 0) {
                                sb.append(",");
                            }
                            sb.append(exeIds[i]);
                        } else {
                            sb.append("... total ").append(exeIds.length).append(" bills");
                            break;
                        }
                    }
                    sb.append("]): ");
                    sb.append("get ").append(objs.length).append(" bills, ");
                    sb.append("fields: ").append(String.join(",", new HashSet<>(fieldKeys)));
                    this.getOperateLog().endMothed(EXCUTE_IDS, sb.toString());
                }

                // As on the voucher path, an empty load is thrown and then handled by the catch
                // below.
                if (objs.length == 0) {
                    this.getOperateLog().endMothed(EXCUTE_IDS, "EntityOperateService.excute(ids): load bill failed, return");
                    throw new KDBizException(BosErrorCode.operationFailed,
                            ResManager.loadKDString("数据已不存在，请刷新页面。", "EntityOperateService_19",
                                    "bos-mservice-operation"));
                }

                this.setDataEntities(objs);

                dataEntities = objs;

                this.getOperationContext().setDataEntities(this.dataEntities);

                this.excute(this.dataEntities);

            } catch (Exception e) {
                // Unlike the voucher path, no exception report is written here; the error is only
                // logged and placed on the result and the progress entry.
                logger.info("--XlaAndGl--exception:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
                // 记录异常并退出
                this.getOperationResult().setSuccess(false);

                this.getOperationResult().setMessage(e.getMessage());
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setLevel(ErrorLevel.Warning);
                operateErrorInfo.setMessage(e.getMessage());
                operateErrorInfo.setTitle(ResManager.loadKDString("创建子分类账和总账","DapOperationResultHelper_0","bos-ext-fi"));
                this.getOperationResult().addErrorInfo(operateErrorInfo);
                this.getOperationResult().setShowMessage(true);

                // 前面成功的数据都认为失败了
                this.getOperationResult().getSuccessPkIds().clear();

                //异常后将进度条置为100%，防止卡死
                DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);
                // Same progress update as the voucher path: currProgress is forced to 100 so a
                // progress display polling this key sees the task end, with the ledger error text.
                String cacheData = distributeCache.get(this.getGenerateProcessKey());
                Map<String, Object> cacheDataMap = new HashMap<>(8);
                if (cacheData != null) {
                    cacheDataMap = SerializationUtils.fromJsonString(cacheData, Map.class);
                }
                String currTaskKey = "currProgress";
                cacheDataMap.put(currTaskKey, 100);
                cacheDataMap.put(currTaskKey + "_error", ResManager.loadKDString(
                        "创建子分类账和总账异常，请查看执行日志。", "DapEntityOperateService_11", "fi-ai-mservice"));
                distributeCache.put(this.getGenerateProcessKey(), SerializationUtils.toJsonString(cacheDataMap));

            } finally {
                this.release();
            }
            this.notExistRecords(exeIds, this.dataEntities);
            return this.getOperationResult();
        }
    }

    @Override
    protected void addDefaultValidator(final List<AbstractValidator> validators) {
        // The base validators are added first, and the configured one is appended after them.
        super.addDefaultValidator(validators);

        // 从系统参数 generatevouchervalidatorplugin 读取自定义校验器类名，配置了则实例化并加入校验器列表
        String plugin = this.get("generatevouchervalidatorplugin");
        if (plugin != null) {
            // The parameter value is taken as a class name and instantiated; the cast throws
            // ClassCastException if that class is not an AbstractValidator.
            AbstractValidator attValidator = (AbstractValidator) TypesContainer.createInstance(plugin);
            validators.add(attValidator);
        }
    }

    /**
     * 在给定的ids集合中，有些可能在数据库中不存在了
     *
     * @param ids
     * @param objs
     */
    private void notExistRecords(final Object[] ids, final DynamicObject[] objs) {
        // 加载失败时数据包可能尚未赋值，按空处理
        final DynamicObject[] loadedObjs = objs == null ? new DynamicObject[0] : objs;
        // 没有ids不存在的数据记录。
        if (loadedObjs.length >= ids.length) {
            // Only counts are compared, so when at least as many bills loaded as ids were given,
            // no id-by-id check is made.
            return;
        }
        // Primary keys are compared as strings, so a Long id 100 and a key of "100" count as the
        // same record.
        final Set<String> objIds = new HashSet<>(loadedObjs.length);
        for (final DynamicObject obj : loadedObjs) {
            objIds.add(String.valueOf(obj.getPkValue()));
        }
        final List<String> notExistIds = new ArrayList<>(ids.length);
        for (final Object id : ids) {
            final String idString = String.valueOf(id);
            // 忽略空数据，ids有可能是nulls，不能说null不存在。new Object[] {0,""}
            if (StringUtils.isBlank(idString) || StringUtils.equals("0", idString)) {
                continue;
            }
            // Each missing id gets its own Error-level entry carrying the original id object.
            // Example: ids {1,2,0,3} with loaded keys 1 and 3 gives 2 < 4, so the check runs; 0 is
            // skipped and only 2 is reported.
            if (!objIds.contains(idString)) {
                notExistIds.add(idString);
                final String message = "数据不存在";
                this.getOperationResult()
                        .addErrorInfo(new ValidationErrorInfo("", id, 0, 0, "notExistRecords", "", message,
                                ErrorLevel.Error));
            }
        }
        // The missing ids are logged only when at least one was found.
        if (!notExistIds.isEmpty()) {
            this.getOperateLog().info("not exist ids:" + String.join(",", notExistIds));
        }
    }

    protected void firePreparePropertys(kd.bos.entity.plugin.PreparePropertysEventArgs args) {
        // Lets the business rule service add field keys after the plugins, before the sub entity
        // type is built.
        opBizRuleService.firePreparePropertys(args);
    }

    /**
     * Cache first: on a miss it queries ai_sysparam for the row whose key matches and caches
     * either its value or the NULL marker. Example: a key absent from the table costs one query;
     * later calls return null straight from the cache.
     */
    public static String get(String key) {
        String value = cache.get(key);
        if (null == value) {
            DynamicObject obj = QueryServiceHelper.queryOne(ENTITYNAME, VALUE, new QFilter[]{new QFilter(KEY, "=", key)});
            if (null != obj) {
                value = obj.getString(VALUE);
                cache.put(key, value);
            } else {
                cache.put(key, NULL);
            }
        }
        // Turns the stored marker for an absent parameter back into null for callers.
        if (NULL.equals(value)) {
            return null;
        }
        return value;

    }

}
