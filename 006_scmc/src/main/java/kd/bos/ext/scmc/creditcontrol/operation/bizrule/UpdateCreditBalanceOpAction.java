/*
 * Ties a bill operation to the ccm CreditService through remote service calls. Before loading, it
 * asks the service which fields the credit configuration needs for this entity and adds them to
 * the loaded fields. When the operation transaction ends, it sends all bills and the operation key
 * to "updateAndReturnLock". It then throws on the first check result that failed with type
 * "error". On rollback, it sends the bills' ids and the same operation key to
 * "rollbackCreditJournal".
 */
package kd.bos.ext.scmc.creditcontrol.operation.bizrule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 更新信控业务单据、控制维度余额（服务端）
 */
public class UpdateCreditBalanceOpAction extends AbstractOpBizRuleAction {

	private static Log logger = LogFactory.getLog(UpdateCreditBalanceOpAction.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The field set comes from a remote call keyed by the bill entity name. It is added so the
		// bills passed later to the credit service carry the configured fields.
		Set<String> creditEntityConfigField = getSelectors(billEntityType.getName());
		e.getFieldKeys().addAll(creditEntityConfigField);
	}


	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		DynamicObject[] billArray = e.getDataEntities();
		// With no bills there is nothing to update, so the service is not called.
		if (billArray == null || billArray.length <= 0) {
			return;
		}
		logger.info("platform bos-ext updatecreditbalanceopaction begin to update balance.");
		try {
			defaultCreditUpdate(billArray);
		} catch (Exception exc) {
			throw exc;
		}
		logger.info("platform bos-ext updatecreditbalanceopaction end.");

	}

	/**
	 * 信控默认实现方式
	 */
	@SuppressWarnings({ "unchecked" })
	private void defaultCreditUpdate(DynamicObject[] billArray) {
		// The returned map is expected to hold a "checkResults" list of per-bill maps with the
		// keys success, messageType, billno and message.
		Map<String, List> results = invokeCreditService(billArray);
		if (results != null) {
			List<Map<String, Object>> checkResult = (List<Map<String, Object>>) results.get("checkResults");
			if (checkResult != null) {
				for (Map<String, Object> result : checkResult) {
					Boolean success = (Boolean) result.get("success");
					// Only failures of type "error" stop the operation; other failed results, such
					// as warnings, pass silently. The first error found is thrown, with a message
					// like "B001:" followed by the service's text for bill B001.
					if (!success && "error".equals(result.get("messageType"))) {
						String billno = (String) result.get("billno");
						throw new KDBizException(billno + ":" + result.get("message"));
					}
				}
			}

		}
	}

	@SuppressWarnings("unchecked")
	private Map<String, List> invokeCreditService(DynamicObject[] billArray) {
		// The operation key tells the credit service which configured operation triggered the
		// update. Rollback sends the same key.
		String operationKey = (String) this.operateMeta.get("key");
		return (Map<String, List>) DispatchServiceHelper.invokeBizService("scmc", "ccm", "CreditService",
				"updateAndReturnLock", new Object[] { billArray, operationKey });
	}

	@Override
	public void rollbackOperation(RollbackOperationArgs e) {
		DynamicObject[] dataEnitites = e.getDataEntitys();
		if (dataEnitites == null || dataEnitites.length == 0) {
			return;
		}
		logger.info("ccm: begin to rollback.");
		// Each bill's "id" value is collected in bill order, so the service gets one id per bill.
		List<Long> rollBackIds = new ArrayList<>(dataEnitites.length);
		for (DynamicObject entity : dataEnitites) {
			rollBackIds.add(entity.getLong("id"));
		}
		try {
			rollBackJournal(rollBackIds);
		} catch (Exception exc) {
			throw exc;
		}
		logger.info("ccm: rollback finished.");
	}

	private void rollBackJournal(List<Long> rollBackIds) {
		String operationKey = (String) this.operateMeta.get("key");
		DispatchServiceHelper.invokeBizService("scmc", "ccm", "CreditService", "rollbackCreditJournal",
				new Object[] { rollBackIds, operationKey });
	}

	private static Set<String> getSelectors(String entityKey) {
		@SuppressWarnings("unchecked")
		Set<String> selectorFieldSet = (Set<String>) DispatchServiceHelper.invokeBizService("scmc", "ccm",
				"CreditService", "getCreditEntityConfigField", new Object[] { entityKey });
		return selectorFieldSet;
	}
}
