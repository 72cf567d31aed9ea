/*
 * Reads the ES sync scheme record whose number equals the query entity name. It selects id, number
 * and version; the version becomes the suffix of the index name.
 */
package kd.bos.ext.hr.es.me.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 查询对象的ES同步方案配置
 */
public class EntityEsConfigService {

	public static final String ES_SYNC_SCHEME = "hrcs_essyncscheme";

	/**
	 * 查询对象的同步方案发布信息（含索引版本号version）
	 */
	public static DynamicObject getEsSyncSchemeConfig(String queryEntityName) {
		return QueryServiceHelper.queryOne(ES_SYNC_SCHEME, "id,number,version",
				new QFilter[] { new QFilter("number", "=", queryEntityName) });
	}
}
