/*
 * Runs a budget check on each bill in the current operation by sending the bill and the operation
 * key to a remote budget service, then turning the reply into either a blocking error or a warning
 * on that bill.
 */
package kd.bos.ext.pmgt.validate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 
 * 预算执行校验公共实现
 *
 */
public class ProjectBudgetUpdateValidator extends AbstractValidator {

    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            Object result = DispatchServiceHelper.invokeBizService("pmgt", "pmbs", "ProjectBudgetService",
                    "validateBudget", new Object[]{bill, getOperateKey()});
            // 设置错误信息
            setErrorMsg(dataEntity, result);

        }

    }

    private void setErrorMsg(ExtendedDataEntity dataEntity, Object result) {
        // The reply is converted to JSON text and parsed again, so its fields can be read by name
        // whatever type the service returns.
        Object resultObject = JSON.toJSON(result);
        JSONObject resultJson = JSON.parseObject(resultObject.toString());
        boolean outOfControl = resultJson.getBoolean("outOfControl");
        boolean outOfRemind = resultJson.getBoolean("outOfRemind");
        String msg = resultJson.getString("msg");
        // The control flag is checked first, so when both flags are set only the error is added.
        if (outOfControl) {
            addErrorMessage(dataEntity, msg);
        } else if (outOfRemind) {
            addWarningMessage(dataEntity, msg);
        }
    }

}
