/*
 * Checks a batch of bills against credit limits in one remote call and turns the returned result
 * maps into messages on the bills. The validator sends every bill, with the operation key, to
 * CreditService.check. It then asks the service for an extension handler class name. When that
 * class is a CheckResultHandler, it gets the results, the bills and this validator; otherwise the
 * default mapping of failed results to warnings or errors applies.
 */
package kd.bos.ext.scmc.creditcontrol.operation.validation;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 操作校验器，校验是否超信控
 *
 */
public class CheckCreditValidator extends AbstractValidator {

    @Override
    public void validate() {
        // All bills are collected first so the service is called once per validation rather than
        // once per bill.
        int billSize = dataEntities.length;
        DynamicObject[] billArray = new DynamicObject[billSize];
        for (int i = 0; i < billSize; i++) {
            billArray[i] = dataEntities[i].getDataEntity();
        }

        // 执行检查
        List<Map<String, Object>> invokeCreditCheckResultList = invokeCreditCheck(billArray);

        // 获取扩展插件
        String checkExtClassName = getExtCheckHandlerName();
        if(StringUtils.isNotEmpty(checkExtClassName)){
            CheckResultHandler extCheckResultHandler = getExtCheckResultHandler(checkExtClassName);
            // A class that loads but does not implement CheckResultHandler yields null here, so
            // the default messages still apply.
            if(extCheckResultHandler == null){
                // 若扩展插件处理逻辑为空，则走默认处理
                defaultAddMessage(invokeCreditCheckResultList);
            }else{
                extCheckResultHandler.handle(invokeCreditCheckResultList, dataEntities, this);
            }
        }else{
            // 无扩展插件，走默认处理
            defaultAddMessage(invokeCreditCheckResultList);
        }
    }

    private void defaultAddMessage(List<Map<String, Object>> invokeCreditCheckResultList) {
        for (ExtendedDataEntity dt : dataEntities) {
            String billno = dt.getDataEntity().getString("billno");
            // Results are matched to bills by billno, and each bill scans the whole list; two
            // failed results with the same bill number give that bill two messages.
            for (Map<String, Object> result : invokeCreditCheckResultList) {
                Boolean success = (Boolean) result.get("success");
                if (!success && billno.equals(result.get("billno"))) {
                    // Only the exact value "warning" produces a warning; any other messageType,
                    // including a missing one, produces a blocking error.
                    if ("warning".equals(result.get("messageType"))) {
                        // 预警
                        super.addWarningMessage(dt, (String) result.get("message"));
                    } else {
                        // 拦截
                        super.addErrorMessage(dt, (String) result.get("message"));
                    }
                }
            }
        }
    }

    /**
     * These public overrides let a CheckResultHandler, which receives this validator, add messages
     * to the bills through it.
     */
    @Override
    public void addWarningMessage(ExtendedDataEntity dataEntity, String tipMsg){
        super.addWarningMessage(dataEntity, tipMsg);
    }

    @Override
    public void addErrorMessage(ExtendedDataEntity dataEntity, String tipMsg){
        super.addErrorMessage(dataEntity, tipMsg);
    }

    @SuppressWarnings({"unchecked"})
    private List<Map<String, Object>> invokeCreditCheck(DynamicObject[] billArray) {
        return (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "ccm", "CreditService",
                "check", new Object[]{billArray, getOperateKey()});
    }

    private String getExtCheckHandlerName(){
        return (String) DispatchServiceHelper.invokeBizService("scmc", "ccm", "CreditService",
                "getExtCheckHandlerName", new Object[]{});
    }

    @SuppressWarnings({"unchecked", "deprecation"})
    private CheckResultHandler getExtCheckResultHandler(String className){
        try {
            // Loading or instantiation failures are rethrown as RuntimeException instead of
            // falling back to the default handling.
            Object pluginClassObj = TypesContainer.createInstance(className);
            if (!(pluginClassObj instanceof CheckResultHandler)) {
                return null;
            }

            return (CheckResultHandler) pluginClassObj;
        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }

}
