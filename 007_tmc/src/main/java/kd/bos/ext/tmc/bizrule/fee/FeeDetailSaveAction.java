/*
 * Operation rule action for saving fee details. Its initialize calls getBizRule and discards the
 * result. Its two transaction hooks and its private bill-service helper have empty bodies, so
 * saving adds no further behaviour.
 */
package kd.bos.ext.tmc.bizrule.fee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;

public class FeeDetailSaveAction extends AbstractOpBizRuleAction {
	public void initialize(InitOperationArgs e) {
		getBizRule();
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

	}

	public void beginOperationTransaction(BeginOperationTransactionArgs e) {

	}

	private void invokeBizService(DynamicObject[] bills) {

	}
}
