/*
 * Runs the "revise takes effect" operation on top of the write-back base class. preparePropertys
 * copies the change model's field mapping into the operation option's variables and adds the
 * mapped fields to the load list. executeOperate later reads those same variables back. After the
 * base class runs its write-back step, each bill has its change status set to "C", its version
 * increased, and the changer and change date recorded. A before-and-after log entry is then
 * produced from a fresh load of the stored bill, and the whole array is saved.
 */
package kd.bos.ext.scmc.changemodel.operation;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.changemodel.helper.ChangeModelHelper;
import kd.bos.ext.scmc.changemodel.validator.ReviseVaildValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class ReviseValidOpService extends WriteBackOpServise {
    @Override
    protected void preparePropertys(List<String> fieldKeys) {
        super.preparePropertys(fieldKeys);

        // The mapping's keys become option variable names, and its values are field keys on this
        // bill. executeOperate looks for the keys "changestatus", "version", "changer" and
        // "changedate".
        Map<String,String> fieldMapping = ChangeModelHelper.getCusParaMapping(billEntityType.getName());
        if( fieldMapping != null && fieldMapping.size() > 0){
            fieldMapping.forEach((k,v) ->{
                getOption().setVariableValue(k, v);
            });
            // 参数中设置的字段，单据需要加载出字段
            fieldKeys.addAll(ChangeModelHelper.getPreparePropertys(fieldMapping,getBillEntityType()));
        }
    }

    @Override
    protected void addDefaultValidator(final List<AbstractValidator> validatorList) {
        super.addDefaultValidator(validatorList);
        // 获取单据实体名称、操作标识，
        // 根据变更模型上需校验的验证，添加验证执行器
        List<AbstractValidator>  validators
                = ChangeModelHelper.getReviseValidations(billEntityType.getName(),operationKey);
        if (validators != null)
            validatorList.addAll(validators);

        // This validator is always appended last, after any validations the change model defines
        // for this entity and operation key.
        validatorList.add(new ReviseVaildValidator());
    }

    /**
     * 更正生效时修改单据状态和版本号
     */
    @Override
    protected void executeOperate(DynamicObject[] dynamicObjects) {
        // The base implementation runs the write-back engine's saveTrans, so that step happens
        // before any of the field updates below.
        super.executeOperate(dynamicObjects);
        if (dynamicObjects != null){
            // Each id stays empty unless the mapping stored in preparePropertys supplied the
            // matching variable.
            String changeStatusId = "";// "changestatus"
            String versionId = "";// "version"
            String changerId = "";
            String changeDateId = "";
            Map<String, String> variables = getOption().getVariables();
            if (variables.containsKey("changestatus"))
                changeStatusId = getOption().getVariableValue("changestatus");
            if (variables.containsKey("version"))
                versionId = getOption().getVariableValue("version");
            if (variables.containsKey("changer"))
                changerId = getOption().getVariableValue("changer");
            if (variables.containsKey("changedate"))
                changeDateId = getOption().getVariableValue("changedate");

            for(int i = 0;i < dynamicObjects.length;i++){
                DynamicObject bill = dynamicObjects[i];
                // Each update below is applied only when the bill's type actually has the mapped
                // property, so entities without some of these fields are skipped field by field.
                DynamicProperty prop = bill.getDynamicObjectType().getProperty(changeStatusId);
                if (prop != null){
                    bill.set(changeStatusId, "C");
                }
                prop = bill.getDynamicObjectType().getProperty(versionId);
                if (prop  != null){
                    String version = bill.getString(versionId);
                    try{
                        // A blank version becomes 2, and a numeric one is incremented, so "3"
                        // becomes 4. Text such as "v3" fails parseInt and is reported as a
                        // business error about the version format.
                        if (StringUtils.isBlank(version)){
                            bill.set(versionId, 2);
                        } else {
                            int v = Integer.parseInt(version);
                            v++;
                            bill.set(versionId, v);
                        }
                    } catch (Exception e){
                        throw new KDBizException(ResManager.loadKDString("“版本号”字段格式不正确，请修改。",
                                "ReviseValidOpService_1", "bos-ext-scmc", new Object[0]));
                    }
                }
                // 记录变更人
                prop = bill.getDynamicObjectType().getProperty(changerId);
                if (prop != null){
                    // The current user is loaded from the cache as a bos_user object and stored as
                    // a reference, not as a bare id.
                    DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(UserServiceHelper.getCurrentUserId()),"bos_user");
                    bill.set(changerId, user);
                }
                prop = bill.getDynamicObjectType().getProperty(changeDateId);
                if (prop != null){
                    bill.set(changeDateId, TimeServiceHelper.now());
                }

                // 加载原单据的变更相关字段，用于记录更正日志
                DynamicObject originalBill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), getBillEntityType().getName(),
                        String.join(",", ChangeModelHelper.getPreparePropertys(getOption().getVariables(),getBillEntityType())));
                // originalBill is read from the database with only the change-related fields, so
                // it holds the stored values from before this revision. The log service receives
                // old and new with the action "valid", and whatever it returns replaces the array
                // entry that gets saved.
                dynamicObjects[i] = ChangeModelHelper.invokeReviseLogServise(originalBill, bill, "valid");
            }
        }

        // This save runs after the loop and persists the returned objects with their new status,
        // version, changer and date.
        SaveServiceHelper.save(dynamicObjects);
    }


}
