/*
 * A decision-table header parameter that adds an operator map, opt, to the index and name it
 * inherits from DecisionParamInfo.
 */
package kd.bos.ext.hr.ruleengine.infos;

import java.util.Map;

/**
 * 判定表表头的一个条件参数，带比较符
 */
public class DecisionConditionParamInfo extends DecisionParamInfo {

	private Map<String, Object> opt;

	public Map<String, Object> getOpt() {
		return opt;
	}

	public void setOpt(Map<String, Object> opt) {
		this.opt = opt;
	}
}
