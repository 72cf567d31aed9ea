/*
 * Runs the revise-submit operation. It follows the revise-save flow and also writes B2 to a
 * change-status field named by the "changestatus" variable. preparePropertys takes its field list
 * from the entity's custom parameter mapping, while executeOperate reloads the stored bill using
 * fields derived from the option variables. Besides the default and helper-provided validators,
 * ReviseSubmitValidator is added unless the "isNeedValidStatus" variable is exactly the string
 * false. Each bill is stamped, paired with its stored copy through the helper under the "submit"
 * action, and all results are saved together.
 */
package kd.bos.ext.scmc.changemodel.operation;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.changemodel.helper.ChangeModelHelper;
import kd.bos.ext.scmc.changemodel.validator.ReviseSubmitValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class ReviseSubmitOpServise extends EntityOperateService {

    private static final Log log = LogFactory.getLog(ReviseSubmitOpServise.class);

    @Override
    protected void preparePropertys(List<String> fieldKeys) {
        super.preparePropertys(fieldKeys);
        // Extra fields are added only when the mapping is non-null and non-empty; otherwise only
        // the base fields are prepared.
        Map<String, String> fieldMapping = ChangeModelHelper.getCusParaMapping(this.billEntityType.getName());
        if (fieldMapping != null && fieldMapping.size() > 0) {
            fieldKeys.addAll(ChangeModelHelper.getPreparePropertys(fieldMapping, getBillEntityType()));
        }
    }

    @Override
    protected void addDefaultValidator(List<AbstractValidator> validatorList) {
        super.addDefaultValidator(validatorList);

        List<AbstractValidator> validators = ChangeModelHelper.getReviseValidations(this.billEntityType.getName(),
                this.operationKey);
        if (validators != null) {
            validatorList.addAll(validators);
        }
        // Any value other than the exact lowercase string false keeps the status check, so "FALSE"
        // still adds the validator because equals is case-sensitive.
        if(!"false".equals(getOption().getVariableValue("isNeedValidStatus"))){
        	validatorList.add(new ReviseSubmitValidator());    
        }
        
    }

    @Override
    protected void executeOperate(final DynamicObject[] dynamicObjects) {
        try {
            Map<String, String> variables = this.getOption().getVariables();
            String changerId = "";
            String changeDateId = "";
            String changeStatusId = "";

            // Each variable names a target field. If a variable is absent its key stays empty, and
            // the matching write below happens only when the bill type has a property of that
            // name.
            if (variables.containsKey("changer")) {
                changerId = this.getOption().getVariableValue("changer");
            }
            if (variables.containsKey("changedate")) {
                changeDateId = this.getOption().getVariableValue("changedate");
            }
            if (variables.containsKey("changestatus")) {
                changeStatusId = this.getOption().getVariableValue("changestatus");
            }

            if (dynamicObjects != null) {
                for (int i = 0; i < dynamicObjects.length; i++) {
                    DynamicObject bill = dynamicObjects[i];

                    // The type is fetched once and reused for the three property lookups on this
                    // bill.
                    DynamicObjectType dynamicObjectType = bill.getDynamicObjectType();
                    DynamicProperty prop = dynamicObjectType.getProperty(changerId);
                    if (prop != null) {
                        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(UserServiceHelper.getCurrentUserId(), "bos_user");
                        bill.set(changerId, user);
                    }
                    prop = dynamicObjectType.getProperty(changeDateId);
                    if (prop != null) {
                        bill.set(changeDateId, TimeServiceHelper.now());
                    }
                    // B2 is the status written on submit, and ReviseUnSubmitOpServise writes B1 to
                    // the same variable-named field.
                    prop = dynamicObjectType.getProperty(changeStatusId);
                    if (prop != null) {
                        bill.set(changeStatusId, "");
                        bill.set(changeStatusId, "B2");
                    }

                    // 查询变更前数据
                    DynamicObject originalBill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(),
                            getBillEntityType().getName(),
                            String.join(",", ChangeModelHelper.getPreparePropertys(getOption().getVariables(), getBillEntityType())));
                    // Replacing the slot means the object the helper returns for the "submit"
                    // action is what gets saved.
                    dynamicObjects[i] = ChangeModelHelper.invokeReviseLogServise(originalBill, bill, "submit");
                }

                // The save runs only after every bill has been processed, so a failure on any bill
                // leaves none saved by this call.
                SaveServiceHelper.save(dynamicObjects);
            }
        } catch (Exception e) {
            // Only the log keeps the cause, and the thrown message is the localized revise-submit
            // error.
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("执行“更正提交”操作异常，请检查相关配置。", "ReviseSubmitOpServise_0", "bos-ext-scmc", new Object[] {}));
        }

    }
}
