/*
 * Loads rows of a query entity's main entity into the ES index named for the sync scheme's current
 * version. batchImportData looks up the scheme, resolves the query metadata through
 * getQueryEntity, builds documents with queryDocuments and bulk saves them. The two static helpers
 * are shared with EsIncrementDataProcess, so both sync paths produce the same document shape: an
 * id plus one key per query field alias.
 */
package kd.bos.ext.hr.es.me.importdata.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.exception.KDException;
import kd.bos.ext.hr.es.api.common.util.EsCommonUtils;
import kd.bos.ext.hr.es.me.common.EsStrageBaseHelper;
import kd.bos.ext.hr.es.me.dao.EntityEsConfigService;
import kd.bos.ext.hr.es.me.importdata.IEsBatchImportData;
import kd.bos.ext.hr.exception.ExtHrErrorCode;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 初始化同步：查询对象主实体的数据写入同步方案当前版本的索引
 */
public class EsBatchImportData implements IEsBatchImportData {

	/**
	 * The class has no state, so one shared instance serves all callers.
	 */
	private static final EsBatchImportData INSTANCE = new EsBatchImportData();

	public static IEsBatchImportData getInstance() {
		return INSTANCE;
	}

	@Override
	public void batchImportData(String queryEntityName, List<Object> idList) {
		// Without a scheme there is no version and so no index name, so the import stops with the
		// HR extension exception.
		DynamicObject config = EntityEsConfigService.getEsSyncSchemeConfig(queryEntityName);
		if (config == null) {
			throw new KDException(ExtHrErrorCode.extHrException, new Object[] {"no es sync scheme of " + queryEntityName});
		}
		// The app part is fixed to "hr"; e.g. query entity "Emp_Q" at version 2 writes to index
		// "hr_emp_q_2".
		String indexName = EsCommonUtils.getIndexName("hr", queryEntityName, config.getInt("version"));
		QueryEntity queryEntity = getQueryEntity(queryEntityName);
		// The filter limits the read to main-entity rows whose id is in idList.
		EsStrageBaseHelper.init().bulkSave(indexName,
				queryDocuments(queryEntity, new QFilter("id", "in", idList)));
	}

	/**
	 * 查询对象的元数据
	 */
	public static QueryEntity getQueryEntity(String queryEntityName) {
		// The form id is looked up by number first. A null id skips readMeta, and either miss ends
		// in the same exception.
		String queryFormId = MetadataDao.getIdByNumber(queryEntityName, MetaCategory.Form);
		EntityMetadata entityMeta = queryFormId == null ? null
				: (EntityMetadata) MetadataDao.readMeta(queryFormId, MetaCategory.Entity);
		if (entityMeta == null) {
			throw new KDException(ExtHrErrorCode.extHrException, new Object[] {"no query entity " + queryEntityName});
		}
		// The root entity is cast to QueryEntity; a root of another type throws ClassCastException
		// here.
		return (QueryEntity) entityMeta.getRootEntity();
	}

	/**
	 * 主实体中满足条件的数据，按查询对象的返回字段组成文档（关联实体的字段经关联字段读取）
	 */
	public static List<Map<String, Object>> queryDocuments(QueryEntity queryEntity, QFilter filter) {
		// Maps each query alias to a path on the main entity. An alias whose part before the first
		// dot names a join entity is rewritten to that join's foreign-key property plus the rest;
		// any other alias is used as is. If several joins have that entity name, the last one in
		// the list wins.
		Map<String, String> fieldByAlias = new LinkedHashMap<>();
		for (QuerySelectField selectField : queryEntity.getSelectFields()) {
			String alias = selectField.getAlias();
			String field = alias;
			// A limit of 2 splits only at the first dot, so "a.b.c" gives "a" and "b.c".
			String[] aliass = alias.split("\\.", 2);
			for (JoinEntity joinEntity : queryEntity.getJoinEntitys()) {
				if (aliass.length == 2 && aliass[0].equals(joinEntity.getEntityName())) {
					field = joinEntity.getFKProperty() + "." + aliass[1];
				}
			}
			fieldByAlias.put(alias, field);
		}
		// id is always selected first, so every document carries the key bulkSave needs. E.g.
		// alias "name" and alias "dept.name", where join dept has foreign key "deptid", give
		// "id,name as name,deptid.name as dept.name".
		StringBuilder selectFields = new StringBuilder("id");
		for (Map.Entry<String, String> entry : fieldByAlias.entrySet()) {
			selectFields.append(',').append(entry.getValue()).append(" as ").append(entry.getKey());
		}
		List<Map<String, Object>> documents = new ArrayList<>();
		for (DynamicObject row : QueryServiceHelper.query(queryEntity.getEntityName(), selectFields.toString(),
				new QFilter[] { filter })) {
			// Values are read back by alias, so the document keys are the query's aliases, not the
			// main-entity paths.
			Map<String, Object> document = new LinkedHashMap<>();
			document.put("id", row.get("id"));
			for (String alias : fieldByAlias.keySet()) {
				document.put(alias, row.get(alias));
			}
			documents.add(document);
		}
		return documents;
	}
}
