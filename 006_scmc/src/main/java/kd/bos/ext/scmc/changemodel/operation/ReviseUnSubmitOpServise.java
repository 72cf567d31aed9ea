/*
 * Runs the revise-unsubmit operation. The change-status field named by the "changestatus" variable
 * is reset to B1 on each bill. The helper is then called under "unsubmit" with the bill as both
 * the old and the new state, and all bills are saved together. preparePropertys copies the
 * entity's custom parameter mapping into the option variables, so mapped keys can be read as
 * variables in executeOperate. ReviseUnSubmitValidator is added after the default validators on
 * every run.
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
import kd.bos.ext.scmc.changemodel.validator.ReviseUnSubmitValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ReviseUnSubmitOpServise extends EntityOperateService {
	private static final Log log = LogFactory.getLog(ReviseUnSubmitOpServise.class);

	@Override
	protected void preparePropertys(List<String> fieldKeys) {
		
		super.preparePropertys(fieldKeys);
		Map<String, String> fieldMapping = ChangeModelHelper.getCusParaMapping(this.billEntityType.getName());
        if(fieldMapping!=null && fieldMapping.size()>0) {
            // Each mapping entry is written into the operation option, so later reads of the
            // option variables see the mapped values.
            fieldMapping.forEach((k,v)->getOption().setVariableValue(k, v));
            fieldKeys.addAll(ChangeModelHelper.getPreparePropertys(fieldMapping,getBillEntityType()));
        }
	}
	

	@Override
    protected void addDefaultValidator(List<AbstractValidator> validatorList) {
        super.addDefaultValidator(validatorList);
        validatorList.add(new ReviseUnSubmitValidator());
        
    }
	
	@Override
	protected void executeOperate(final DynamicObject[] dynamicObjects) {
		try {
			// A null array skips everything, including the save.
			if (dynamicObjects != null) {
				Map<String, String> variables = this.getOption().getVariables();
				String changeStatusId = "";
				if(variables.containsKey("changestatus")) {
					changeStatusId = this.getOption().getVariableValue("changestatus");
				}
				for (DynamicObject bill : dynamicObjects) {
					DynamicObjectType dynamicObjectType = bill.getDynamicObjectType();
					DynamicProperty prop = dynamicObjectType.getProperty(changeStatusId);
					if(prop!=null) {
						// B1 replaces the B2 that revise submit writes to the same field.
						bill.set(changeStatusId, "B1");
					}
					// The return value is not used, so the bill that gets saved is the one edited
					// in place.
					ChangeModelHelper.invokeReviseLogServise(bill,bill,"unsubmit");
				}
				SaveServiceHelper.save(dynamicObjects);
			}
		}catch (Exception e) {
            // The cause goes only to the log, and callers get the localized revise-undo error
            // message.
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("执行“更正撤销”操作异常，请检查相关配置。", "ReviseUnSubmitOpServise_0", "bos-ext-scmc", new Object[] {}));
        }
		
	}

}
