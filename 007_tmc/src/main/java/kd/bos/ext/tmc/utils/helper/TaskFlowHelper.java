/*
 * Static helpers for task-flow runs: they build one detail-log map, turn an OperationResult into
 * an error message, follow BOTP links from a bill to its source or target bills, and narrow a list
 * of bill ids by a task flow's stored filter condition and org entries. The methods share no state
 * and can be called in any order.
 */
package kd.bos.ext.tmc.utils.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.bei.util.EmptyUtil;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

public class TaskFlowHelper {

  public static Map<String, Object> createDetailTaskLog(long startTime, long costTime,
      String entityNumber, Pair<String, String> operate, long sumLogId, DynamicObject taskFlow) {
    Map<String, Object> taskLog = new HashMap<>(16);
    taskLog.put("LogType", "taskexecute");
    taskLog.put("Time", startTime);
    taskLog.put("TaskNumber", taskFlow.getString("number"));
    taskLog.put("CostTime", costTime);
    // The trace id comes from the current thread's request context, so it ties the log entry to
    // the request that ran the task.
    taskLog.put("TraceId",
        String.valueOf(RequestContext.get().getTraceId()));
    taskLog.put("Operatekey", operate.getLeft());
    taskLog.put("OperateName", operate.getRight());
    taskLog.put("MainEntity", entityNumber);
    taskLog.put("SumLogId", sumLogId);
    // The entry is marked as a non-summary record and carries the summary log id it was given.
    taskLog.put("SumLog", false);
    DynamicObject receiver = taskFlow.getDynamicObject("exceptionreceiver");
    // A task flow with no exception receiver is logged with receiver id 0.
    taskLog.put("ExceptionReceiver", receiver != null ? receiver.getLong("id") : 0L);
    return taskLog;
  }

  public static String decodeErrorMsg(OperationResult operationResult) {
    String errMsg;
    @SuppressWarnings("unchecked")
    List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
    // Errors and successes are counted together. For example, one error plus one success gives 2,
    // so the multi-bill format is used even though only one bill failed.
    int size = errorInfos.size() + operationResult.getSuccessPkIds().size();
    if (size > 1) {
      errMsg = decodeMultiErrorMsg(operationResult);
    } else if (!errorInfos.isEmpty()) {
      // With exactly one error and no successes, that error is cast to OperateErrorInfo and its
      // message alone is returned. With neither, the result's own message is used.
      OperateErrorInfo errorInfo = (OperateErrorInfo) errorInfos.get(0);
      errMsg = errorInfo.getMessage();
    } else {
      errMsg = operationResult.getMessage();
    }
    return errMsg;
  }

  public static String decodeMultiErrorMsg(OperationResult operationResult) {
    @SuppressWarnings("unchecked")
    List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
    Map<Object, String> billNos = operationResult.getBillNos();
    StringBuilder buf = new StringBuilder();
    int len = errorInfos.size();
    // Only the first five errors are reported. Each takes one line ending in a newline.
    for (int i = 0; i < 5 && i < len; i++) {
      // Bill numbers are looked up by the string form of the primary key.
      String billno = billNos.get(errorInfos.get(i).getPkValue().toString());
      String message = errorInfos.get(i).getMessage();
      // A message that already names its bill number is kept as is, so the number is not printed
      // twice. Other messages get a "billno:" prefix.
      if (billno != null && message.contains(billno)) {
        buf.append(message).append('\n');
      } else {
        buf.append(billno).append(":").append(message).append('\n');
      }
    }
    return buf.toString();
  }

  public static String getErrorMsgByBill(OperationResult operationResult, Long billId) {
    @SuppressWarnings("unchecked")
    List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
    List<IOperateInfo> Infos = errorInfos.stream()
        .filter(i -> i.getPkValue().equals(billId))
        .collect(Collectors.toList());
    StringBuilder buf = new StringBuilder();
    for (IOperateInfo info : Infos) {
      buf.append(info.getMessage()).append('\n');
    }
    return buf.toString();
  }

  public static Long[] getTargetBillIds(String currEntity, Object currEntityId,
      String targetEntity) {
    Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper
        .findTargetBills(currEntity, new Long[]{(Long) currEntityId});
    Set<Long> destIds = botpMap.get(targetEntity);
    // This returns null, not an empty array, when the bill has no links to the target entity.
    if (destIds == null) {
      return null;
    }
    return destIds.toArray(new Long[0]);
  }

  public static Long[] getSrcBillIds(String currEntity, Object currEntityId,
      String srcEntity) {
    Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper
        .findSourceBills(currEntity, new Long[]{(Long) currEntityId});
    Set<Long> srcIds = botpMap.get(srcEntity);
    // As with targets, null means no source bills of that entity were found.
    if (srcIds == null) {
      return null;
    }
    return srcIds.toArray(new Long[0]);
  }


  public static Set<Long> getFitBillIds(DynamicObject taskFlow, String entity, List<Long> billIds) {
    String filterRecord = taskFlow.getString("bizfilterconfig_tag");
    Set<Long> fitTargetIds;
    // If no filter is stored, every given id passes this step.
    if (StringUtils.isNotBlank(filterRecord)) {
      CRCondition targetCondition = SerializationUtils
          .fromJsonString(filterRecord, CRCondition.class);
      ConditionFactory factory = new ConditionFactory();
      factory.init(targetCondition, entity);
      fitTargetIds = factory.runCondition(new HashSet<>(billIds));
    } else {
      fitTargetIds = new HashSet<>(billIds);
    }
    DynamicObjectCollection orgEntry = taskFlow.getDynamicObjectCollection("orgentry");
    if (EmptyUtil.isNoEmpty(orgEntry)) {
      String mainOrg = EntityMetadataCache.getDataEntityType(entity).getMainOrg();
      List<Object> orgList = orgEntry.stream()
          .map(r -> r.getDynamicObject("org").getPkValue())
          .collect(Collectors.toList());
      // The org check runs in a database query. Bills whose main-org field is not one of the
      // listed orgs drop out, as do ids that no longer exist.
      QFilter qFilter = new QFilter(mainOrg, QCP.in, orgList).and("id", QCP.in, fitTargetIds);
      DynamicObjectCollection bills = QueryServiceHelper.query(entity, "id", qFilter.toArray());
      return bills.stream().map(b -> b.getLong("id")).collect(Collectors.toSet());
    }
    // If the task flow has no org entries, the result is not limited by org.
    return fitTargetIds;
  }
}
