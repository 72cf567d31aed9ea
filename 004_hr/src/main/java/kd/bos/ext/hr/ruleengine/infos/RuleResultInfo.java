/*
 * Result part of a rule: a list of ResultInfo that starts empty and is returned live.
 */
package kd.bos.ext.hr.ruleengine.infos;

import java.util.ArrayList;
import java.util.List;

/**
 * 规则的结果部分
 */
public class RuleResultInfo {

	private List<ResultInfo> resultList = new ArrayList<>();

	public List<ResultInfo> getResultList() {
		return resultList;
	}

	public void setResultList(List<ResultInfo> resultList) {
		this.resultList = resultList;
	}
}
