/*
 * Builds subledger entries and posts them to the general ledger for a batch of bills, through the
 * remote fi/ai IBuildXLAAndGLService.buildXLAAndGL call. excute records the incoming ids in
 * billIds before the base class runs. executeOperate then drops the ids that failed validation,
 * builds a JSON parameter string, and dispatches the build per bill type. Ids of a bill type whose
 * call reports an error are removed, so the remaining ids still count as successful. callOperation
 * then keeps only the objects whose keys are in the success list, and prefixes each error message
 * with its bill number.
 */
package kd.bos.ext.fi.ai.v2.fah.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.v2.fah.BuildXLAAndGLUtils;
import kd.bos.ext.fi.ai.v2.fah.ExtDataQueryHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.BuildAcctJEAndGLOperateService;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * @Description: 生成分录并传总账 业务实现类
 */
public class BuildAcctJEAndPostToGLService extends BuildAcctJEAndGLOperateService {

    /** logger */
    private static final Log logger = LogFactory.getLog(BuildEventAndXLAService.class);

    /**
     * This set is filled by excute, and it is read and shrunk in place by executeOperate and
     * dispatchBuildEvt during the same call.
     */
    private Set<Long> billIds;

    @Override
    public OperationResult excute(Object[] ids) throws Exception {
        // Each id is converted through toString. A non-numeric id throws NumberFormatException
        // before the base operation runs.
        billIds = new HashSet<>(ids.length);
        for (Object id : ids) {
            billIds.add(Long.valueOf(id.toString()));
        }
        return super.excute(ids);
    }

    @Override
    protected void executeOperate(DynamicObject[] dynamicObjects) {
        OperationResult sr = this.getOperationResult();
        // When any error or validation info exists, the keys that failed validation are removed,
        // so they are never sent to the build service.
        if (!sr.getAllErrorOrValidateInfo().isEmpty()) {
            List<Object> ids = sr.getValidateResult().getErrorPkIds();
            billIds.removeAll(ids);
        }
        String paramStr = parseParams(this.operateMetaMap.get("parameter"), this.operationKey);
        logger.info("buildEventData_paramStr: {}", paramStr);
        OperationResult result = this.getOperationResult();
        // dispatchBuildEvt removes the ids of failing bill types from billIds. The success list
        // built below therefore reflects only partial failure.
        List<String> errorList = dispatchBuildEvt(billIds, paramStr);
        // Any error marks the whole result as failed, with the messages from each bill type joined
        // by newlines.
        if (!errorList.isEmpty()) {
            result.setSuccess(false);
            result.setMessage(String.join("\n", errorList));
        }
        // The success keys are whatever ids remain, even when errors occurred. For example, ids
        // {1,2,3} with group B = {3} failing give success {1,2}, a failed result, and B's message.
        HashSet<Long> allIds = new HashSet<>(this.billIds);
        result.setSuccessPkIds(new ArrayList<>(allIds));
    }

    private List<String> dispatchBuildEvt(Set<Long> ids, String paramStr) {
        // 各单据类型返回的报错消息
        List<String> errorList = new LinkedList<>();

        // A group whose key is ai_event is not sent to the service and yields an empty message.
        // Its ids therefore stay in the set and count as successful.
        if ("ai_event".equals(this.getOperationContext().getEntityTypeId())) {
            // 跨单据时按单据类型分组
            final Map<String, List<Long>> billTypeGroups = ExtDataQueryHelper.groupByBillType(ids);
            for (Map.Entry<String, List<Long>> billTypeGroup : billTypeGroups.entrySet()) {
                String errorMsg;
                if ("ai_event".equals(billTypeGroup.getKey())) {
                    errorMsg = "";
                } else {
                    // The group's list is copied into a set for the remote call.
                    errorMsg = buildEvt(billTypeGroup.getKey(), new HashSet<>(billTypeGroup.getValue()), paramStr);
                }
                if (StringUtils.isNotBlank(errorMsg)) {
                    errorList.add(errorMsg);
                    // 报错单据类型的单据不计入成功
                    ids.removeAll(billTypeGroup.getValue());
                }
            }
        } else {
            // Without grouping, a single call covers every id, and any error clears them all.
            String errorMsg = buildEvt(this.getOperationContext().getEntityTypeId(), ids, paramStr);
            if (StringUtils.isNotBlank(errorMsg)) {
                errorList.add(errorMsg);
                // 报错单据类型的单据不计入成功
                ids.clear();
            }
        }

        logger.info("buildEventData_#####dispatchBuildEvt--error:" + errorList);
        return errorList;
    }

    private String buildEvt(String billType, Set<Long> ids, String paramStr) {
        // The remote call takes the bill type, the id set and the JSON parameters. The reply
        // string goes to BuildXLAAndGLUtils.getErrorMsg, and a blank result is treated as no
        // error.
        String reply = (String) DispatchServiceHelper.invokeBizService("fi", "ai",
                "IBuildXLAAndGLService", "buildXLAAndGL",
                new Object[] { billType, ids, paramStr });
        return BuildXLAAndGLUtils.getErrorMsg(reply);
    }

    @Override
    protected DynamicObject[] callOperation(DynamicObject[] objs) {
        // Only the objects whose keys appear in the success list are returned. The keys of the
        // returned objects are then removed from the list obtained from getSuccessPkIds.
        DynamicObject[] sd = super.callOperation(objs);
        List<Object> succids = getOperationResult().getSuccessPkIds();
        DynamicObject[] rel = Stream.of(sd).filter(d -> succids.contains(d.getPkValue()))
                .toArray(DynamicObject[]::new);
        succids.removeAll(Stream.of(rel).map(DataEntityBase::getPkValue).collect(Collectors.toList()));

        // The bill number property is chosen as follows. Base data uses its number property when
        // one is set. ai_event uses "number", and other bills use their bill number field. Any
        // other type leaves the property null.
        IDataEntityProperty billNoProp = null;
        if (subEntityType instanceof BasedataEntityType) {
            BasedataEntityType bdType = (BasedataEntityType) subEntityType;

            if (StringUtils.isNotBlank(bdType.getNumberProperty())) {
                billNoProp = subEntityType.findProperty(bdType.getNumberProperty());
            }
        } else if (subEntityType instanceof BillEntityType) {
            if ("ai_event".equals(subEntityType.getName())) {
                billNoProp = subEntityType.findProperty("number");
            } else {
                billNoProp = subEntityType.findProperty(((BillEntityType) subEntityType).getBillNo());
            }

        }

        List<OperateErrorInfo> errors = getOperationResult().getAllErrorInfo();

        Map<Object, DynamicObject> dataMap = new HashMap<>(sd.length);
        for (DynamicObject dd : sd) {
            dataMap.put(dd.getPkValue(), dd);
        }
        // Only errors whose key matches a loaded object are rewritten. A missing property gives
        // "", so the numbered format is used with an empty number. A null number value uses the
        // format without a number.
        for (OperateErrorInfo error : errors) {
            DynamicObject errorObj = dataMap.get(error.getPkValue());
            if (errorObj != null) {
                String billNo = billNoProp == null ? "" : (String) billNoProp.getValue(errorObj);
                if (billNo == null) {
                    error.setMessage(String.format(ResManager.loadKDString("生成子分类账并传总账：%s",
                            "", "bos-ext-fi"), error.getMessage()));
                } else {
                    error.setMessage(String.format(ResManager.loadKDString("编号%1$s生成子分类账并传总账：%2$s",
                            "", "bos-ext-fi"), billNo, error.getMessage()));
                }
            }
        }
        return rel;
    }

    /**
     * 解析参数
     * @param params 插件参数
     * @param opr 操作编码
     * @return 参数的 JSON 字符串
     */
    private String parseParams(Object params, String opr) {
        // A non-null params object is serialized to JSON and read back, which yields a mutable
        // map. A null params object, or a null serialization, starts an empty map instead.
        Map<String, Object> param = null;
        {
            if (params != null) {
                String paramStr = SerializationUtils.toJsonString(params);
                if (paramStr != null) {
                    param = (Map<String, Object>) SerializationUtils.fromJsonString(paramStr, Map.class);
                } else {
                    param = new HashMap<>();
                }
            } else {
                param = new HashMap<>();
            }
        }
        // operationKey and opr receive the same value here, because executeOperate passes
        // this.operationKey as opr. opr is skipped only when that value is null.
        param.put("operationKey", this.operationKey);
        if (opr != null) {
            param.put("opr", opr);
        }
        // The option's variables are added under "option", and the whole map is returned as one
        // JSON string.
        Map<String, String> optionVarsMap = getOption().getVariables();
        param.put("option", optionVarsMap);

        return SerializationUtils.toJsonString(param);
    }

}
