/*
 * Basedata field whose referenced entity is a query object. It resolves the name and number
 * property keys from that entity's metadata and falls back to "name" and "number" when the entity
 * type is not basedata.
 */
package kd.bos.ext.hr.metadata.prop;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;

/**
 * query字段：引用查询对象的基础资料字段
 */
public class QueryProp extends BasedataProp {

	public QueryProp(String name, String baseEntityId) {
		super(name, baseEntityId);
	}

	private BasedataEntityType getQueryEntityType() {
		// Returns the cached entity type for the referenced id, or null unless it is a
		// BasedataEntityType.
		MainEntityType type = EntityMetadataCache.getDataEntityType(getBaseEntityId());
		return type instanceof BasedataEntityType ? (BasedataEntityType) type : null;
	}

	/**
	 * 显示的名称字段：显示属性中的第一个字段，未设置时为查询对象的名称字段
	 */
	public String getNameKey(String displayProp) {
		if (StringUtils.isNotBlank(displayProp)) {
			// Splits on runs of characters other than letters, digits, underscore and dot, so
			// "dept.name,number" yields "dept.name". A leading separator gives an empty first
			// piece, which is skipped.
			for (String field : displayProp.split("[^A-Za-z0-9_.]+")) {
				if (StringUtils.isNotEmpty(field)) {
					return field;
				}
			}
		}
		BasedataEntityType type = getQueryEntityType();
		return type == null ? "name" : type.getNameProperty();
	}

	/**
	 * 编码字段：查询对象的编码字段
	 */
	public String getNumberKey(String displayProp) {
		// The number key comes from the entity type alone; displayProp does not affect it.
		BasedataEntityType type = getQueryEntityType();
		return type == null ? "number" : type.getNumberProperty();
	}
}
