/*
 * Wires credit-limit checking into a bill operation. Before data loads, it asks the remote ccm
 * CreditService which fields this bill type's credit configuration needs. When validators are
 * added, it picks one of two credit validators, depending on whether the service reports an
 * extension handler class name.
 */
package kd.bos.ext.scmc.creditcontrol.operation.bizrule;

import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * @Desc: 信控校验
 */
public class CheckCreditOpAction extends AbstractOpBizRuleAction {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The field set is looked up by the bill entity name; adding it to the loaded field keys
		// lets the validator read those fields from each bill.
		Set<String> creditEntityConfigField = getSelectors(billEntityType.getName());
		e.getFieldKeys().addAll(creditEntityConfigField);
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// 获取扩展插件
		String checkExtClassName = getExtCheckHandlerName();
		// A non-empty name selects the validator from the kd.bos.ext.scmc.validation package; a
		// null or empty name selects the one in this module's validation package.
		if (StringUtils.isNotEmpty(checkExtClassName)) {
			e.addValidator(new kd.bos.ext.scmc.validation.CheckCreditValidator());
		} else {
			e.addValidator(new kd.bos.ext.scmc.creditcontrol.operation.validation.CheckCreditValidator());
		}
	}

	private static Set<String> getSelectors(String entityKey) {
		@SuppressWarnings("unchecked")
		Set<String> selectorFieldSet = (Set<String>) DispatchServiceHelper.invokeBizService("scmc", "ccm",
				"CreditService", "getCreditEntityConfigField", new Object[] { entityKey });
		return selectorFieldSet;
	}

	private String getExtCheckHandlerName() {
		return (String) DispatchServiceHelper.invokeBizService("scmc", "ccm", "CreditService",
				"getExtCheckHandlerName", new Object[] {});
	}

}
