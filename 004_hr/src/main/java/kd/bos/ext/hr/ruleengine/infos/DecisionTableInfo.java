/*
 * A whole decision table: a head with the parameter definitions and a list of body rows. tableBody
 * starts as an empty live list, while tableHead stays null until set.
 */
package kd.bos.ext.hr.ruleengine.infos;

import java.util.ArrayList;
import java.util.List;

/**
 * 判定表：表头与表体
 */
public class DecisionTableInfo {

	private DecisionTableHeadInfo tableHead;

	private List<DecisionTableBodyInfo> tableBody = new ArrayList<>();

	public DecisionTableHeadInfo getTableHead() {
		return tableHead;
	}

	public void setTableHead(DecisionTableHeadInfo tableHead) {
		this.tableHead = tableHead;
	}

	public List<DecisionTableBodyInfo> getTableBody() {
		return tableBody;
	}

	public void setTableBody(List<DecisionTableBodyInfo> tableBody) {
		this.tableBody = tableBody;
	}
}
