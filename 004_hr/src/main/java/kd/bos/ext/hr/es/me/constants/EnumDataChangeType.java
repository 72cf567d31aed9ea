/*
 * Maps each change kind to the string carried in sync messages; EsIncrementDataProcess compares
 * the incoming type only with DELETE's "delete".
 */
package kd.bos.ext.hr.es.me.constants;

/**
 * 数据同步流水的变更类型
 */
public enum EnumDataChangeType {

	NEW("insert"),

	UPDATE("update"),

	DELETE("delete");

	private final String type;

	EnumDataChangeType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
