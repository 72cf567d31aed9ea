// Stand-in for the Kingdee platform's AbstractOpBizRuleAction: a business-rule action of an operation. The host
// gives it the bill's entity type (setBillEntityType) and calls its hooks in the operation's order.
package kd.bos.entity.operate.bizrule;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;

public abstract class AbstractOpBizRuleAction {

    protected MainEntityType billEntityType;

    public void setBillEntityType(MainEntityType billEntityType) {
        this.billEntityType = billEntityType;
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    // the operation's metadata (key, name by language) and option, and the business rule, as the host sets them;
    // the other hooks in the operation's order: onPreparePropertys, onAddValidators, initialize,
    // beforeExecuteOperationTransaction, beginOperationTransaction, (endOperationTransaction),
    // afterExecuteOperationTransaction or rollbackOperation, onReturnOperation

    protected Map<String, Object> operateMeta;

    private OperateOption option;

    private Object bizRule;

    public void setOperateMeta(Map<String, Object> operateMeta) {
        this.operateMeta = operateMeta;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public Object getBizRule() {
        return bizRule;
    }

    public void setBizRule(Object bizRule) {
        this.bizRule = bizRule;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void initialize(InitOperationArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

    public void rollbackOperation(RollbackOperationArgs e) {
    }

    public void onReturnOperation(ReturnOperationArgs e) {
    }
}
