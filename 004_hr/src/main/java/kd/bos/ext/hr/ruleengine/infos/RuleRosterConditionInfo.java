/*
 * Special-roster part of a rule: a list of RosterInfo that starts empty and is returned live.
 */
package kd.bos.ext.hr.ruleengine.infos;

import java.util.ArrayList;
import java.util.List;

/**
 * 特殊名单的条件部分
 */
public class RuleRosterConditionInfo {

	private List<RosterInfo> rosterList = new ArrayList<>();

	public List<RosterInfo> getRosterList() {
		return rosterList;
	}

	public void setRosterList(List<RosterInfo> rosterList) {
		this.rosterList = rosterList;
	}
}
