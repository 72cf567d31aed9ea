/*
 * Lists the data types a rule parameter can have, each with the lower-case string stored for it;
 * dynamic object, admin org and enum each come in a single and a multiple form.
 */
package kd.bos.ext.hr.ruleengine.enums;

/**
 * 规则参数的类型
 */
public enum ParamTypeEnum {

	BOOLEAN("boolean"),

	DATE("date"),

	STRING("string"),

	NUMBER("number"),

	DYNAMICOBJECT("dynamicobject"),

	MUL_DYNAMICOBJECT("muldynamicobject"),

	BASEDATA("basedata"),

	ADMINORG("adminorg"),

	MUL_ADMINORG("muladminorg"),

	ENUM("enum"),

	MUL_ENUM("mulenum");

	private final String value;

	ParamTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
