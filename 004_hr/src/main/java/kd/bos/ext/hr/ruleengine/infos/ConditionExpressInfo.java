/*
 * Holds one condition's name, read and written through a plain getter and setter.
 */
package kd.bos.ext.hr.ruleengine.infos;

/**
 * 条件逻辑表达式中的一个条件（如T01）
 */
public class ConditionExpressInfo {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
