// Stand-in for the Kingdee platform's AbstractConvertPlugIn: the base of a BOTP convert plug-in. The BOTP engine
// (in tests: the test) gives it the source and target bill types, the rule and the option (setContext), then calls
// its events in order: initVariable, afterBuildQueryParemeter, beforeBuildRowCondition, afterConvert.
package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;

public abstract class AbstractConvertPlugIn {

    private BillEntityType srcMainType;

    private BillEntityType tgtMainType;

    private ConvertRuleElement rule;

    private OperateOption option;

    public void setContext(BillEntityType srcMainType, BillEntityType tgtMainType, ConvertRuleElement rule, OperateOption option) {
        this.srcMainType = srcMainType;
        this.tgtMainType = tgtMainType;
        this.rule = rule;
        this.option = option;
    }

    public BillEntityType getSrcMainType() {
        return srcMainType;
    }

    public BillEntityType getTgtMainType() {
        return tgtMainType;
    }

    public ConvertRuleElement getRule() {
        return rule;
    }

    public OperateOption getOption() {
        return option;
    }

    public void initVariable(InitVariableEventArgs e) {
    }

    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
    }

    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
