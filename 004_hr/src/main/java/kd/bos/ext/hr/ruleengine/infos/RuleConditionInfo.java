/*
 * Condition part of a rule: the individual conditions, a list of ConditionExpressInfo entries and
 * a string form of the logical expression. Both lists start empty and are returned live.
 * conditionExpressStr starts null and is stored apart from the list, so changing one never updates
 * the other.
 */
package kd.bos.ext.hr.ruleengine.infos;

import java.util.ArrayList;
import java.util.List;

/**
 * 规则的条件部分：条件、条件逻辑表达式
 */
public class RuleConditionInfo {

	private List<ConditionInfo> conditionList = new ArrayList<>();

	private List<ConditionExpressInfo> conditionExpressList = new ArrayList<>();

	private String conditionExpressStr;

	public List<ConditionInfo> getConditionList() {
		return conditionList;
	}

	public void setConditionList(List<ConditionInfo> conditionList) {
		this.conditionList = conditionList;
	}

	public List<ConditionExpressInfo> getConditionExpressList() {
		return conditionExpressList;
	}

	public void setConditionExpressList(List<ConditionExpressInfo> conditionExpressList) {
		this.conditionExpressList = conditionExpressList;
	}

	public String getConditionExpressStr() {
		return conditionExpressStr;
	}

	public void setConditionExpressStr(String conditionExpressStr) {
		this.conditionExpressStr = conditionExpressStr;
	}
}
