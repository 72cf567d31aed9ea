/*
 * Mutable bean for one rule condition: its name, the parameter and its type, the operators, the
 * value type, the value with its display text, and object and basedata identifiers. Every field is
 * a String that starts as null, and the setters store values without checks. Nothing here derives
 * one field from another, so callers must keep value and displayValue consistent and set objectId,
 * objectNumber and baseDataNumber together when they apply.
 */
package kd.bos.ext.hr.ruleengine.infos;

/**
 * 规则的一个条件：参数、比较符、值及其显示值
 */
public class ConditionInfo {

	private String name;

	private String param;

	private String paramType;

	/**
	 * A single string, read and written as is; any splitting of several operators is left to
	 * callers.
	 */
	private String operators;

	private String valueType;

	private String value;

	private String displayValue;

	private String objectId;

	private String objectNumber;

	private String baseDataNumber;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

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

	public String getOperators() {
		return operators;
	}

	public void setOperators(String operators) {
		this.operators = operators;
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

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getObjectNumber() {
		return objectNumber;
	}

	public void setObjectNumber(String objectNumber) {
		this.objectNumber = objectNumber;
	}

	public String getBaseDataNumber() {
		return baseDataNumber;
	}

	public void setBaseDataNumber(String baseDataNumber) {
		this.baseDataNumber = baseDataNumber;
	}
}
