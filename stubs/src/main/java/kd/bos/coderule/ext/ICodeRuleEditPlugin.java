// Stand-in for the Kingdee platform's ICodeRuleEditPlugin: the code rule editor calls the plug-ins of the
// entity it edits (getBizObjectNumber) before it offers the fields of the required-field condition.
package kd.bos.coderule.ext;

public interface ICodeRuleEditPlugin {

    String getBizObjectNumber();

    void beforeInitFilterCondition(BeforeInitFilterConditionArgs args);
}
