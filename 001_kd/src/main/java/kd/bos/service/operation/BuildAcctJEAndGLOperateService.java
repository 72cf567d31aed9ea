/*
 * Runs an entity operation on the bills named by ids. It gathers the field keys that this service,
 * its plugins and the business rules need, builds a sub entity type limited to them, loads the
 * bills in batches, and hands them to the parent service's excute. When the option variable
 * iscustom equals "0", an empty load aborts the run, and ids not found afterwards are reported one
 * by one. Exceptions during loading or execution are not rethrown but recorded in the operation
 * result, and release() runs after every attempt. dataEntities carries the loaded bills from the
 * main step to the missing-record check.
 */
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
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
import kd.bos.ext.fi.ai.dap.cache.CacheHelper;
import kd.bos.ext.fi.ai.dap.cache.CacheModule;
import kd.bos.ext.fi.ai.dap.cache.DistributeCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ExceptionUtils;

/**
 * 系统方法中custom=0#1特殊处理
 *
 */
public abstract class BuildAcctJEAndGLOperateService extends EntityOperateService {

    private static final String EXCUTE_IDS = "excute(ids)";
    /**
     * Set only after a successful load; if an exception comes first, it keeps its earlier value
     * (null for a new instance), which notExistRecords treats as no loaded bills.
     */
    private DynamicObject[] dataEntities;
    private static final Log logger = LogFactory.getLog(BuildAcctJEAndGLOperateService.class);
    private static final DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);
    public static final String ENTITYNAME = "ai_sysparam";
    private static final String KEY = "key";
    private static final String VALUE = "value";
    private static final String NULL = "NULL";

    // 批处理加载数据量大小
    private static final Integer loadBatchSize = 500;

    @Override
    public OperationResult excute(Object[] ids) throws Exception {
        // ids must not be null, because its length is read here, before the inner try, so the
        // failure would escape instead of being recorded in the result.
        try (TraceSpan span = Tracer.create("opservice",
                String.format("EntityOperationService.excute.%s.size(%s)", this.operationKey, ids.length))) {
            getOperateLog().beginMothed(EXCUTE_IDS, null);
            getOperationResult().setBillCount(ids.length);
            // 记录服务调用
            logger.info("buildEventData_excute:ids: {}, option: {}", ids.length, getOption().getVariables());

            Object[] exeIds = ids;
            try {
                List<String> fieldKeys = new ArrayList<String>();
                preparePropertys(fieldKeys);
                preparePropertys(exeIds, fieldKeys);
                getOperateLog().beginMothed("firePreparePropertys()", null);
                PreparePropertysEventArgs args = new PreparePropertysEventArgs();
                args.setFieldKeys(fieldKeys);
                // Plugins and then the business rule service may add field keys before the sub
                // entity type is built from the list.
                this.getPlugInProxy().firePreparePropertys(args);
                firePreparePropertys(args);
                getOperateLog().endMothed("firePreparePropertys()", null);
                logger.info("buildEventData_excute_this.billEntityType.getName():" + this.billEntityType.getName()
                        + ";fieldKeys:" + fieldKeys);
                // 设置要加载的字段
                this.subEntityType = EntityMetadataCache.getSubDataEntityType(this.billEntityType.getName(), fieldKeys);
                // 读取单据数据
                // 分批加载数据
                DynamicObject[] objs = loadBySplitBatch(exeIds);
                logger.info("buildEventData_excute_objs:" + objs.length);
                writeLog(exeIds, objs, fieldKeys);
                // An empty load throws KDBizException, which the catch below turns into a failed
                // result with a warning.
                if (notCustom()) {
                    checkDataExists(objs);
                }
                logger.info("buildEventData_excute_this.dataEntities111111:" + dataEntities);
                // The same array goes to the parent, to this field and to the operation context
                // before super.excute runs, so each of them sees the loaded bills.
                super.setDataEntities(objs);
                dataEntities = objs;
                logger.info("buildEventData_excute_this.dataEntities222222:" + dataEntities);
                this.getOperationContext().setDataEntities(dataEntities);
                super.excute(dataEntities);
            } catch (Exception e) {
                // 本方法中，不应该抛出业务异常，需将异常信息记录操作结果中
                logger.info("buildEventData_excute_exception:" + ExceptionUtils.getExceptionStackTraceMessage(e));
                // Any exception, business or not, marks the result failed, keeps its message, adds
                // a warning entry titled with the operation name, and clears the successful keys,
                // so no bill counts as done.
                this.getOperationResult().setSuccess(false);
                this.getOperationResult().setMessage(e.getMessage());
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setLevel(ErrorLevel.Warning);
                errorInfo.setMessage(e.getMessage());
                errorInfo.setTitle(getOpName());
                this.getOperationResult().addErrorInfo(errorInfo);
                this.getOperationResult().setShowMessage(true);
                this.getOperationResult().getSuccessPkIds().clear();
            } finally {
                // Runs whether the main step succeeded or failed.
                release();
            }
            // 检查是否有不存在的记录，如果有，生成错误信息记录到检验结果中
            if (notCustom()) {
                // Runs after a failure too, comparing the requested ids with whatever dataEntities
                // holds.
                notExistRecords(exeIds, this.dataEntities);
            }
            return getOperationResult();
        }
    }

    private boolean notCustom() {
        return "0".equals(getOption().getVariables().get("iscustom"));
    }

    /**
     * Each batch is read with subEntityType and appended in batch order; ids that are not found
     * are simply absent, so the result can be shorter than exeIds.
     */
    private DynamicObject[] loadBySplitBatch(Object[] exeIds) {
        // 将数组转换成集合
        List<Object> asList = Arrays.asList(exeIds);
        // 将数组拆分并设置规则
        List<List<Object>> splitbatch = DapBuildVoucherCommonUtil.splitbatch(asList, loadBatchSize);
        List<DynamicObject> alldata = new ArrayList<>(exeIds.length);

        logger.info("buildEventData_excute_splitbatch:" + splitbatch.size());
        for (List<Object> spb : splitbatch) {
            // 加载单据数据
            DynamicObject[] load = BusinessDataReader.load(spb.toArray(), subEntityType, Boolean.TRUE);
            // 加载出来的数据放进去
            alldata.addAll(Arrays.asList(load));
        }
        return alldata.toArray(new DynamicObject[0]);
    }

    /**
     * Shows at most five ids. With seven ids a to g, indexes 0 to 4 give "a,b,c,d,e", and index 5
     * appends "... total 7 bills" and stops. Field keys are deduplicated through a HashSet, so
     * their order is unspecified.
     */
    private void writeLog(Object[] exeIds, DynamicObject[] objs, List<String> fieldKeys) {
        if (getOperateLog().isWriteLog()) {
            StringBuilder sb = new StringBuilder();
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
            sb.append("get ").append((objs == null ? "0" : String.valueOf(objs.length))).append(" bills, ");
            sb.append("fields: ").append(String.join(",", new HashSet<String>(fieldKeys)));
            getOperateLog().endMothed(EXCUTE_IDS, sb.toString());
        }
    }

    private void checkDataExists(DynamicObject[] objs) {
        if (objs == null || objs.length == 0) {
            getOperateLog().endMothed(EXCUTE_IDS, "EntityOperateService.excute(ids): load bill failed, return");
            throw new KDBizException(BosErrorCode.operationFailed,
                    new Object[]{ResManager.loadKDString("数据已不存在，请刷新页面。", "EntityOperateService_19",
                            "bos-mservice-operation", new Object[0])});
        }
    }

    @Override
    protected void addDefaultValidator(List<AbstractValidator> validators) {
        super.addDefaultValidator(validators);
    }

    /**
     * Works only when fewer bills were loaded than ids were requested. Keys are compared as
     * strings, and blank ids or the id "0" are skipped. Every other missing id gets its own
     * Error-level entry. Example: ids 1, 2 and 0 with only bill 1 loaded give 1 < 3, so id 2 is
     * reported and 0 is ignored.
     */
    private void notExistRecords(Object[] ids, DynamicObject[] objs) {
        // 加载失败时没有数据
        if (objs == null) {
            objs = new DynamicObject[0];
        }
        if (objs.length < ids.length) {
            Set<String> objIds = new HashSet<>(objs.length);
            for (DynamicObject obj : objs) {
                objIds.add(String.valueOf(obj.getPkValue()));
            }
            List<String> notExistIds = new ArrayList<>(ids.length);
            for (Object id : ids) {
                String idString = String.valueOf(id);
                if (!StringUtils.isBlank(idString) && !StringUtils.equals("0", idString) && !objIds.contains(idString)) {
                    notExistIds.add(idString);
                    String message = ResManager.loadKDString("数据不存在", "DapEntityOperateService2_1", "bos-ext-fi",
                            new Object[0]);
                    this.getOperationResult()
                            .addErrorInfo(new ValidationErrorInfo("", id, 0, 0, "notExistRecords", "", message,
                                    ErrorLevel.Error));
                }
            }
            if (!notExistIds.isEmpty()) {
                getOperateLog().info("not exist ids:" + String.join(",", notExistIds));
            }
        }
    }

    /**
     * Protected hook that forwards the event to the business rule service; subclasses can override
     * it to change which fields are loaded.
     */
    protected void firePreparePropertys(PreparePropertysEventArgs args) {
        this.opBizRuleService.firePreparePropertys(args);
    }

}
