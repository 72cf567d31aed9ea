/*
 * One decision-table row. conditionValue and resultValue each map a key to a string map of that
 * cell's values. Both start null, unlike the lists in the table and head beans, so callers must
 * set them before reading.
 */
package kd.bos.ext.hr.ruleengine.infos;

import java.util.Map;

/**
 * 判定表的一行规则：各条件与结果的值
 */
public class DecisionTableBodyInfo {

	private Map<String, Map<String, String>> conditionValue;

	private Map<String, Map<String, String>> resultValue;

	public Map<String, Map<String, String>> getConditionValue() {
		return conditionValue;
	}

	public void setConditionValue(Map<String, Map<String, String>> conditionValue) {
		this.conditionValue = conditionValue;
	}

	public Map<String, Map<String, String>> getResultValue() {
		return resultValue;
	}

	public void setResultValue(Map<String, Map<String, String>> resultValue) {
		this.resultValue = resultValue;
	}
}
