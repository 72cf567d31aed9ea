/*
 * One entry of a special roster condition: a parameter with a roster value and its display text.
 * index is a primitive int, so an unset index reads as 0, unlike the nullable Integer in
 * DecisionParamInfo.
 */
package kd.bos.ext.hr.ruleengine.infos;

/**
 * 特殊名单的一个条件：参数与名单值
 */
public class RosterInfo {

	private int index;

	private String param;

	private String value;

	private String displayValue;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDisplayValue() {
		return displayValue;
	}

	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}
}
