/*
 * Runs in the pool for one group of bill ids. It executes the configured operation on the entity
 * with the "ishasright" and "ignoreValidation" option variables set, and then, if a service config
 * is present, calls a business service for each bill that succeeded. executeOperate either runs
 * the operation once for the whole group or once per bill when isCycle is set, merging the
 * per-bill results. A failed service call turns the bill into a failure by removing it from the
 * success ids and adding an error. When a failed operation returns no bill numbers,
 * creatOperationResult queries them and adds one error per bill, so the executor can still log
 * each bill.
 */
package kd.bos.ext.tmc.task.thread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description：任务执行类 执行服务/方法
 */
public class TaskService implements Callable<OperationResult> {

    private static final Log logger = LogFactory.getLog(TaskService.class);

    private int taskNum;// 线程号
    private String entityNumber;// 实体编码
    private String operate;// 操作编码
    private Object[] bizObject;// 数据包
    private String mserviceConfig;// 微服务信息
    private boolean isCycle;//是否循环执行操作

    public TaskService(String entityNumber, String operate, String mserviceConfig, Object[] bizObject, int taskNum,
                       boolean isCycle) {
        this.entityNumber = entityNumber;
        this.operate = operate;
        this.mserviceConfig = mserviceConfig;
        this.bizObject = bizObject;
        this.taskNum = taskNum;
        this.isCycle = isCycle;
    }

    /**
     * Returns the operation result after any service failures are merged in; the start and finish
     * times set here span both phases.
     */
    @Override
    public OperationResult call() {
        logger.info(">>>" + taskNum + " 线程启动");
        Date startTime = new Date();
        OperationResult result = executeOperate();
        // mserviceConfig is JSON with "cloud", "appid", "servicename", "methodname" and a "params"
        // list.
        if (StringUtils.isNotBlank(this.mserviceConfig)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> cfg = (Map<String, Object>) SerializationUtils.fromJsonString(this.mserviceConfig,
                    Map.class);
            // Only the bills the operation reported as successful are passed to the service.
            Map<Object, String> mResults = executeMservice(result.getSuccessPkIds(), cfg);
            for (Map.Entry<Object, String> mResult : mResults.entrySet()) {
                // A blank value means the service call for that bill went through; anything else
                // is its error message.
                if (StringUtils.isNotBlank(mResult.getValue())) {
                    result.setSuccess(false);
                    // Removes the id as an object, so it must equal the id stored in the success
                    // list.
                    result.getSuccessPkIds().remove(mResult.getKey());
                    OperateErrorInfo info = new OperateErrorInfo("", ErrorLevel.Error, mResult.getKey());
                    info.setMessage(mResult.getValue());
                    result.getAllErrorInfo().add(info);
                }
            }
        }
        // Replaces the times executeOperate set, so the duration the executor logs includes the
        // service calls.
        result.setStartTime(startTime);
        result.setFinishedTime(new Date());
        return result;
    }

    private OperationResult executeOperate() {
        long startTime = System.nanoTime();
        logger.info(this.entityNumber + "执行操作：" + this.operate);
        OperationResult result = new OperationResult();
        // One call per bill means a failing bill does not stop the rest; the results are then
        // merged into one.
        if (this.isCycle) {
            List<OperationResult> results = new ArrayList<OperationResult>(this.bizObject.length);
            boolean isSuccess = true;
            for (Object bill : this.bizObject) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", "true");//操作不校验权限
                option.setVariableValue("ignoreValidation", "true");//操作忽略校验
                OperationResult tempResult = OperationServiceHelper.executeOperate(operate, entityNumber, new Object[] { bill }, option);
                if(!tempResult.isSuccess()) {
                    isSuccess = false;
                    // A failed call that names no bills gets its bill number and error filled in
                    // by querying this single bill.
                    if(tempResult.getBillNos().size() == 0) {
                        creatOperationResult(tempResult, new Object[] { bill });
                    }
                }
                results.add(tempResult);
            }
            // The merged result succeeds only if every single-bill call succeeded.
            result.setSuccess(isSuccess);
            ValidateResultCollection validateResults = new ValidateResultCollection();
            for (OperationResult r :results) {
                result.getSuccessPkIds().addAll(r.getSuccessPkIds());
                result.getAllErrorInfo().addAll(r.getAllErrorInfo());
                // Validation errors are regrouped under each error's own validator key in a fresh
                // collection.
                r.getValidateResult().getValidateErrors().forEach(v -> validateResults.addValidateError(v.getValidatorKey(), v));
                result.getBillNos().putAll(r.getBillNos());
            }
            result.setValidateResult(validateResults);
            // Expects at least one bill; an empty group leaves results empty and this get throws.
            result.setStartTime(results.get(0).getStartTime());
            result.setFinishedTime(results.get(results.size() - 1).getFinishedTime());
        } else {
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");//操作不校验权限
            option.setVariableValue("ignoreValidation", "true");//操作忽略校验
            result = OperationServiceHelper.executeOperate(operate, entityNumber, bizObject, option);
            if(!result.isSuccess() && result.getBillNos().size() == 0) {
                creatOperationResult(result);
            }
        }
        // Nanoseconds divided by 1000 twice gives milliseconds, e.g. 2,500,000 ns becomes 2 ms.
        long time = (System.nanoTime() - startTime) / 1000 / 1000;
        logger.info(">>>" + taskNum + " 线程终止; 耗时：" + time + "ms");
        return result;
    }

    private void creatOperationResult(OperationResult result) {
        creatOperationResult(result, this.bizObject);
    }

    /**
     * Every bill found by id gets its bill number and an error carrying the operation's overall
     * message; ids not found in the query get neither.
     */
    private void creatOperationResult(OperationResult result, Object[] ids) {
        DynamicObjectCollection bills = QueryServiceHelper.query(this.entityNumber, "id,billno", new QFilter[] {new QFilter("id", "in", ids)});
        result.setBillNos((Map) bills.stream().collect(Collectors.toMap(k -> k.get("id"), v -> v.getString("billno"))));
        result.setAllErrorInfo((List) bills.stream().map(s -> {
            OperateErrorInfo info = new OperateErrorInfo("", ErrorLevel.Error, s.get("id"));
            info.setMessage(result.getMessage());
            return info;
        }).collect(Collectors.toList()));
    }

    /**
     * Loads each bill in full, builds the call arguments from the "params" list, and returns a map
     * from bill id to "" on success or to the error text.
     */
    private Map<Object, String> executeMservice(List<Object> ids, Map<String, Object> cfg) {
        long startTime = System.nanoTime();
        String cloudId = ((String) cfg.get("cloud")).toLowerCase();
        String appId = (String) cfg.get("appid");
        String serviceName = (String) cfg.get("servicename");
        String methodname = (String) cfg.get("methodname");
        logger.info(this.entityNumber + "执行服务：" + serviceName);
        ArrayList<Map> params = (ArrayList<Map>) cfg.get("params");
        Map<Object, String> executeResult = new HashMap<Object, String>(16);
        for (Object id : ids) {
            DynamicObject model = BusinessDataServiceHelper.loadSingle(id, this.entityNumber);
            List<Object> objParams = new ArrayList<Object>(10);
            for (Map param : params) {
                String expression = (String) param.get("val");
                // A "val" starting with "${" is read as a dotted property path on the bill; any
                // other value is passed to the service as a literal string.
                if (expression.startsWith("${")) {
                    List<String> propertyList = Arrays.asList(expression.substring(8, expression.length() - 1).split("\\."));
                    // The first path segment is read from the bill; each further segment steps
                    // into a referenced object, or into the first row of a collection.
                    Object val = model.get(propertyList.get(0));
                    for (int j = 1; j < propertyList.size(); j++) {
                        if (val instanceof DynamicObject) {
                            val = ((DynamicObject) val).get(propertyList.get(j));
                        } else if (val instanceof DynamicObjectCollection) {
                            // An empty collection throws here, outside the try, so the exception
                            // leaves call and reaches the executor through future.get.
                            val = ((DynamicObjectCollection) val).get(0).get(propertyList.get(j));
                        }
                    }
                    objParams.add(val);
                } else {
                    objParams.add(expression);
                }

            }
            try {
                invokeMethod(cloudId, appId, serviceName, methodname, objParams.toArray());
            } catch (Exception e) {
                logger.error("执行服务发生错误：" + e.getMessage());
                // Falls back to the exception's class name when the message is blank, so the
                // caller always sees a non-blank value for a failure.
                executeResult.put(id, StringUtils.defaultIfBlank(e.getMessage(), e.getClass().getName()));
                continue;
            }
            executeResult.put(id, "");
        }
        long time = (System.nanoTime() - startTime) / 1000 / 1000;
        logger.info(">>>" + serviceName + " 微服务终止; 耗时：" + time + "ms");
        return executeResult;
    }

    @SuppressWarnings("unchecked")
    private <T> T invokeMethod(String cloudId, String appId, String serviceName, String methodName, Object... objParams) {
        // The service's return value is cast unchecked; executeMservice ignores it and looks only
        // at whether the call threw.
        return (T) DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, objParams);
    }

}
