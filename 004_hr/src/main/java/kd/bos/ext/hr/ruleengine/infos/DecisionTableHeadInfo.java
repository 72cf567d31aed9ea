/*
 * Header of a decision table, holding the condition parameters with their operators and the result
 * parameters. Both lists start empty rather than null. The getters hand out the live lists, so
 * adding to a returned list changes this head.
 */
package kd.bos.ext.hr.ruleengine.infos;

import java.util.ArrayList;
import java.util.List;

/**
 * 判定表表头：条件参数与结果参数
 */
public class DecisionTableHeadInfo {

	private List<DecisionConditionParamInfo> conditionParams = new ArrayList<>();

	private List<DecisionParamInfo> resultParams = new ArrayList<>();

	public List<DecisionConditionParamInfo> getConditionParams() {
		return conditionParams;
	}

	public void setConditionParams(List<DecisionConditionParamInfo> conditionParams) {
		this.conditionParams = conditionParams;
	}

	public List<DecisionParamInfo> getResultParams() {
		return resultParams;
	}

	public void setResultParams(List<DecisionParamInfo> resultParams) {
		this.resultParams = resultParams;
	}
}
