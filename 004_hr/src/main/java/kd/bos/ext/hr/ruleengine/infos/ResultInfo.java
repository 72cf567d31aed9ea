/*
 * Mutable bean for one rule result: the result parameter, its type, the value type, the raw value
 * and its display text. It has the same value fields as ConditionInfo but no operator, name or
 * object fields. All fields start null, and the setters store values unchecked.
 */
package kd.bos.ext.hr.ruleengine.infos;

/**
 * 规则的一个结果：参数与值及其显示值
 */
public class ResultInfo {

	private String param;

	private String paramType;

	private String valueType;

	private String value;

	private String displayValue;

	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public String getParamType() {
		return paramType;
	}

	public void setParamType(String paramType) {
		this.paramType = paramType;
	}

	public String getValueType() {
		return valueType;
	}

	public void setValueType(String valueType) {
		this.valueType = valueType;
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
