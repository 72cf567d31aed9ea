/*
 * Plain holder for a base-data reference: an entity name plus a primary key of any type.
 */
package kd.bos.ext.fi.func;

/**
 * 基础资料
 * 
 */
public class BaseDataBean {
	/**
	 * Only the no-argument constructor keeps "other"; the two-argument constructor overwrites it,
	 * even with null.
	 */
	private String entity = "other";
	private Object pkId;

	public String getEntity() {
		return entity;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	public Object getPkId() {
		return pkId;
	}

	public void setPkId(Object pkId) {
		this.pkId = pkId;
	}

	public BaseDataBean(String entity, Object pkId) {
		this.entity = entity;
		this.pkId = pkId;
	}

	public BaseDataBean() {
	}

}
