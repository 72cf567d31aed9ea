/*
 * Reverses generated events and accounting entries for the selected records by handing their
 * primary keys to the remote fi/ai service IReverseGLAndAcctJEService, then reports the outcome in
 * two places. executeOperate turns the service's reply into an OperationResult and writes it, with
 * progress set to 100, into the distributed cache entry named by the GenerateProcessKey option.
 * callOperation narrows the records it returns to those in the result's success list and rewrites
 * each error message to lead with the record's number. preparePropertys loads that number field
 * for ai_event, which uses "number" in place of a bill-number property.
 */
package kd.bos.ext.fi.ai.v2.fah.operation;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.dap.cache.CacheHelper;
import kd.bos.ext.fi.ai.dap.cache.CacheModule;
import kd.bos.ext.fi.ai.dap.cache.DistributeCache;
import kd.bos.ext.fi.ai.v2.fah.BuildXLAAndGLUtils;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.DispatchServiceHelper;

public class ReverseGLAndAcctJEService extends EntityOperateService {

  private static final String AI_EVENT = "ai_event";

  @Override
  protected void preparePropertys(List<String> fieldKeys) {
    if (AI_EVENT.equals(getBillEntityType().getName())) {
      fieldKeys.add("number");
    }
    super.preparePropertys(fieldKeys);
  }

  @Override
  protected void executeOperate(DynamicObject[] objs) {
    // A HashSet, so a repeated primary key is sent to the remote service only once.
    Collection<Long> ids = new HashSet<>();
    for (DynamicObject obj : objs) {
      ids.add((Long)obj.getPkValue());
    }
    // The bill type comes from the option variable entityId, not from the loaded entity, so the
    // caller must set it.
    String billType = getOption().getVariableValue("entityId");
    String returnData = (String)DispatchServiceHelper.invokeBizService("fi", "ai",
        "IReverseGLAndAcctJEService", "reverseGLAndAcctJE", new Object[] {billType, ids, "43,42,41,44,19"});
    // buildResult merges the service's returned string into this operation's result; its return
    // value is what gets published to the cache below.
    OperationResult buildResult = BuildXLAAndGLUtils.buildResult(ids, returnData, getOperationResult());
    //修改缓存内容
    String generateProcessKey = getOption().getVariableValue("GenerateProcessKey");
    DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);
    // The cache value is a JSON map shared with whatever watches the generation process; when
    // nothing is stored yet, an empty map is used, and otherwise existing keys survive and only
    // currProgress and operationResult are overwritten.
    String cacheData = distributeCache.get(generateProcessKey);
    Map<String, Object> cacheDataMap = new HashMap<>(8);
    if(cacheData != null) {
        cacheDataMap = (Map<String, Object>) SerializationUtils.fromJsonString(cacheData, Map.class);
    }
    cacheDataMap.put("currProgress", 100);
    DataEntitySerializerOption option = new DataEntitySerializerOption();
    option.setIncludeComplexProperty(true);
    cacheDataMap.put("operationResult", DataEntitySerializer.serializerToString(buildResult,option));
    distributeCache.put(generateProcessKey, SerializationUtils.toJsonString(cacheDataMap));
    
  }

  @Override
  protected DynamicObject[] callOperation(DynamicObject[] objs) {
    DynamicObject[] operated = super.callOperation(objs);
    List<Object> successPkIds = getOperationResult().getSuccessPkIds();
    // Only records whose primary key is in the result's success list are returned, so failed
    // records drop out of the operation's output.
    DynamicObject[] successObjs = Stream.of(operated).filter(dynObj -> successPkIds.contains(dynObj.getPkValue()))
        .toArray(DynamicObject[]::new);
    successPkIds
        .removeAll(Stream.of(successObjs).map(DataEntityBase::getPkValue).collect(Collectors.toList()));
    // Picks the property holding each record's number: the configured number property for basedata
    // types, "number" for ai_event bills, and the bill-number field for other bills; any other
    // type leaves it null.
    IDataEntityProperty billNoProp = null;
    if (subEntityType instanceof BasedataEntityType) {
      BasedataEntityType bdType = (BasedataEntityType)subEntityType;
      if (StringUtils.isNotBlank(bdType.getNumberProperty())) {
        billNoProp = subEntityType.findProperty(bdType.getNumberProperty());
      }
    } else if (subEntityType instanceof BillEntityType) {
      if (AI_EVENT.equals(subEntityType.getName())) {
        billNoProp = subEntityType.findProperty("number");
      } else {
        billNoProp = subEntityType.findProperty(((BillEntityType)subEntityType).getBillNo());
      }
    }
    List<OperateErrorInfo> errors = getOperationResult().getAllErrorInfo();
    // Indexes the operated records by primary key so each error can find its record; errors whose
    // key matches no record keep their message unchanged.
    Map<Object, DynamicObject> dataMap = new HashMap<>(operated.length);
    for (DynamicObject operatedObj : operated) {
      dataMap.put(operatedObj.getPkValue(), operatedObj);
    }
    for (OperateErrorInfo error : errors) {
      DynamicObject errorObj = dataMap.get(error.getPkValue());
      if (errorObj != null) {
        // A missing number property yields an empty string, so the numbered message is still used
        // with a blank number; only a null value read from the record falls back to the unnumbered
        // message.
        String billNo = billNoProp == null ? "" : (String)billNoProp.getValue(errorObj);
        if (billNo == null) {
          error.setMessage(String.format(
              ResManager.loadKDString("冲销事件及会计分录失败：%s", "ReverseGLAndAcctJEService_1", "bos-ext-fi"),
              error.getMessage()));
          continue;
        }
        error.setMessage(String.format(
            ResManager.loadKDString("编号%1$s冲销事件及会计分录：%2$s", "ReverseGLAndAcctJEService_2", "bos-ext-fi"), billNo,
            error.getMessage()));
      }
    }

    return successObjs;
  }

}
