/*
 * One header parameter of a decision table with a position index and a name; index is a boxed
 * Integer, so it stays null until set.
 */
package kd.bos.ext.hr.ruleengine.infos;

/**
 * 判定表表头的一个参数
 */
public class DecisionParamInfo {

	private Integer index;

	private String name;

	public Integer getIndex() {
		return index;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
