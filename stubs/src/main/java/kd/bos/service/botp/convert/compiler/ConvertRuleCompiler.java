// Stand-in for the Kingdee platform's ConvertRuleCompiler: compiles the run condition of a rule; the rule's own
// grid filter (required fields and the like) is not here, so its executer answers true.
package kd.bos.service.botp.convert.compiler;

import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.getvaluemode.GetConstValue;

public class ConvertRuleCompiler {

    private final SingleRuleContext ruleContext;

    public ConvertRuleCompiler(SingleRuleContext ruleContext) {
        this.ruleContext = ruleContext;
    }

    public CRConditionCompiler compileRunCondition() {
        return new CRConditionCompiler(ruleContext.getRule().getRunCondition());
    }

    public CRConditionCompiler getRuleCondCompiler() {
        return new CRConditionCompiler(new GetConstValue(Boolean.TRUE));
    }
}
