/*
 * Runs the revise-save operation. The option variables "changer" and "changedate" name the fields
 * that receive the current user and the current time on each bill. The stored copy of each bill is
 * then reloaded, and a helper combines the old and new states into the object that is saved.
 * preparePropertys and the reload take their field list from the same helper call, so the reloaded
 * copy carries the fields the revision needs. Validators are the platform defaults plus any the
 * helper registers for this entity and operation key.
 */
package kd.bos.ext.scmc.changemodel.operation;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.changemodel.helper.ChangeModelHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class ReviseSaveOpService extends EntityOperateService {

	private static final Log log = LogFactory.getLog(ReviseSaveOpService.class);
	@Override
	protected void preparePropertys(List<String> fieldKeys) {
		
		// The loaded field set depends on the option variables, so those variables must be set
		// before the operation runs.
		fieldKeys.addAll(ChangeModelHelper.getPreparePropertys(getOption().getVariables(), getBillEntityType()));
	}
	

	@Override
	protected void addDefaultValidator(List<AbstractValidator> validatorList) {
		super.addDefaultValidator(validatorList);
		
		   // A null result means the helper has no extra rules, and only the default validators
		   // apply.
		   List<AbstractValidator> validators = ChangeModelHelper.getReviseValidations(this.billEntityType.getName(),this.operationKey);
           if(validators!=null) {
               validatorList.addAll(validators);
           }
	}
	
	
	@Override
	protected void executeOperate( final DynamicObject[] dynamicObjects) {
		try {
			Map<String, String> variables = this.getOption().getVariables();
			String changerId="";
			String changeDateId="";
			
			// If a variable is absent its key stays empty, and each field below is written only
			// when the bill type has a property by that key.
			if(variables.containsKey("changer")) {
				changerId=this.getOption().getVariableValue("changer");
			}
			if(variables.containsKey("changedate")) {
				changeDateId=this.getOption().getVariableValue("changedate");
			}
			
			if (dynamicObjects != null) {
				for (int i = 0; i < dynamicObjects.length; i++) {
					DynamicObject bill = dynamicObjects[i];
					DynamicProperty prop = bill.getDynamicObjectType().getProperty(changerId);
					if (prop != null) {
						// The current user is loaded from cache once for each bill and set as a
						// whole object reference on the changer field.
						DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(UserServiceHelper.getCurrentUserId(), "bos_user");
						bill.set(changerId, user);
					}
					prop = bill.getDynamicObjectType().getProperty(changeDateId);
					if (prop != null) {
						bill.set(changeDateId, TimeServiceHelper.now());
					}
					//查询变更前数据
					DynamicObject originalBill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), getBillEntityType().getName(),String.join(",", ChangeModelHelper.getPreparePropertys(getOption().getVariables(), getBillEntityType())));
					// The array slot is replaced, so the save below stores what the helper returns
					// for the "save" action, not the edited bill itself.
					dynamicObjects[i] = ChangeModelHelper.invokeReviseLogServise(originalBill, bill, "save");
				}
				// All bills are saved in one call after the loop, so an exception while loading or
				// merging any bill stops the operation before any bill is saved.
				SaveServiceHelper.save(dynamicObjects);
			}
		} catch (Exception e) {
			// The original exception is only logged, and the caller sees a localized message
			// asking them to check the configuration.
			log.error(e);
			throw new KDBizException(ResManager.loadKDString("执行更正保存操作异常，请检查相关配置。", "ReviseSaveOpService_0", "bos-ext-scmc", new Object[] {}));
		}
	}

}
