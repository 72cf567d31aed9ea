/*
 * Runs the base operation on the given ids, then sends the ids that passed to the remote fi/ai
 * BuildVoucherService so vouchers are built for preview. Options from the caller are packed into
 * one JSON string. For the ai_event entity, ids are grouped by bill type, and ai_event rows are
 * split further by event class. All other ids go to buildVoucher in one call. Error text from
 * every call is joined, and an entry in the gl app cache picks which result is returned.
 */
package kd.bos.ext.fi.ai.operation;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.v2.fah.ExtDataQueryHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>
 * 立即生成凭证 操作服务扩展，功能：预览调用凭证生成逻辑
 * </p>
 * 
 *
 */
public class PreviewVoucherService extends EntityOperateService {
    @Override
    public OperationResult excute(Object[] ids) throws Exception {
        // executeOperate below is empty, so the base call only validates and reports which ids
        // succeeded.
        OperationResult sr = super.excute(ids);
        // When nothing succeeded, no voucher service is called and the base result is returned
        // unchanged.
        if (sr.getSuccessPkIds().size() == 0) {
            return sr;
        }
        Set<Long> billIds = new HashSet<>();
        // If any error or validation message exists, only the success ids are used; otherwise
        // every input id passed and all are taken.
        if (sr.getAllErrorOrValidateInfo().size() > 0) {
            List<Object> succes = sr.getSuccessPkIds();
            for (Object suid : succes) {
                billIds.add(Long.valueOf(suid.toString()));
            }

        } else {
            for (Object id : ids) {
                billIds.add(Long.valueOf(id.toString()));
            }
        }
        Date start = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);
        // Moves the start time one second back for the final result; Calendar is lenient, so
        // second 0 rolls into the previous minute, e.g. 10:00:00 becomes 09:59:59.
        calendar.set(Calendar.SECOND, calendar.get(Calendar.SECOND) - 1);
        // previewpageid is always put; the four other keys are added only when the option carries
        // them.
        Map<String, Object> map = new HashMap<>(4);
        map.put("previewpageid", getOption().getVariableValue("previewpageid"));
        if (getOption().getVariables().containsKey("tempId")) {
            map.put("tempInfo", getOption().getVariableValue("tempId"));
        }
        if (getOption().getVariables().containsKey("multidap")) {
            // Boolean.valueOf gives true only for the text "true" in any case; any other value,
            // null included, gives false.
            map.put("multidap", Boolean.valueOf(getOption().getVariableValue("multidap")));
        }
        if (getOption().getVariables().containsKey("ignoretemplateunique")) {
            map.put("ignoretemplateunique", getOption().getVariableValue("ignoretemplateunique"));
        }
        if (getOption().getVariables().containsKey("vchtemplateprevoucher")) {
            map.put("vchtemplateprevoucher", getOption().getVariableValue("vchtemplateprevoucher"));
        }
        String paramStr = SerializationUtils.toJsonString(map);
        StringBuilder error = new StringBuilder();
        // 校验是否是事件
        if ("ai_event".equals(getOperationContext().getEntityTypeId())) {
            // Each group key is a bill type and its value the ids of that type.
            Map<String, List<Long>> billTypeGroups = ExtDataQueryHelper.groupByBillType(billIds);
            for (Map.Entry<String, List<Long>> billTypeGroup : billTypeGroups.entrySet()) {
                String errorMsg;
                if ("ai_event".equals(billTypeGroup.getKey())) {
                    // 事件单据类型-按事件类拆分数据
                    errorMsg = splitEventBuildVoucher(new HashSet<>(billTypeGroup.getValue()), paramStr);
                } else {
                    errorMsg = buildVoucher(billTypeGroup.getKey(), new HashSet<>(billTypeGroup.getValue()), paramStr);
                }
                if (StringUtils.isNotBlank(errorMsg)) {
                    error.append(errorMsg);
                }
            }
        } else {
            String errorMsg = buildVoucher(getOperationContext().getEntityTypeId(), billIds, paramStr);
            if (StringUtils.isNotBlank(errorMsg)) {
                error.append(errorMsg);
            }
        }
        // The gl cache is read with a key built from the preview page id.
        IAppCache cache = AppCache.get("gl");
        String cachedValue = cache.get(
            "accSys_" + getOption().getVariableValue("previewpageid") + "_perviewvoucher", String.class);
        // A blank cached value gives a result built from the ids, the joined errors, the base
        // result and the adjusted time; otherwise a fresh operation result is returned.
        if (StringUtils.isBlank(cachedValue)) {
            return DapOperationResultHelper.buildResult(billIds.toArray(new Long[0]), error.toString(), sr,
                calendar.getTime());
        } else {
            return super.createOperationResult();
        }
    }

    /**
     * 生成凭证
     *
     * @param billType 单据类型
     * @param billIds 单据id集合
     * @param paramStr 参数
     * @return 错误信息
     */
    private String buildVoucher(String billType, Set<Long> billIds, String paramStr) {
        // Whatever string the remote buildVoucher returns is treated as error text by the callers.
        return DispatchServiceHelper.invokeBizService("fi", "ai", "BuildVoucherService",
            "buildVoucher", new Object[] {billType, billIds, paramStr});
    }

    /**
     * Left empty so the operation writes no data itself; voucher work happens in excute after
     * validation.
     */
    @Override
    protected void executeOperate(DynamicObject[] arg0) {
        // do nothing
    }

    /**
     * 拆分事件，按事件类分别调用生成凭证，返回错误信息
     * 
     * @param billIds 待生成数据
     * @param paramStr 其他参数
     * @return 错误信息
     */
    private String splitEventBuildVoucher(Set<Long> billIds, String paramStr) {
        // Maps event class to the ids of that class; ids the query does not return are dropped.
        Map<Long, Set<Long>> map = new HashMap<>();
        DynamicObjectCollection events = QueryServiceHelper.query("ai_event", "id,eventclass", new QFilter("id", "in", billIds).toArray());
        for (DynamicObject event : events) {
            Set<Long> ids = map.computeIfAbsent(event.getLong("eventclass"), fun -> new HashSet<>());
            ids.add(event.getLong("id"));
        }
        StringBuilder errors = new StringBuilder();
        for (Map.Entry<Long, Set<Long>> entry : map.entrySet()) {
            String error = eventBuildVoucher(paramStr, entry);
            if (StringUtils.isNotBlank(error)) {
                errors.append(error);
            }
        }
        return errors.toString();
    }

    private String eventBuildVoucher(String paramStr, Map.Entry<Long, Set<Long>> entry) {
        // Passes the entity type id, the ids of one event class, the JSON parameters and the event
        // class id.
        return DispatchServiceHelper.invokeBizService("fi", "ai", "BuildVoucherService",
                "eventBuildVoucher", new Object[] {getOperationContext().getEntityTypeId(), entry.getValue(), paramStr, entry.getKey() });
    }
}
