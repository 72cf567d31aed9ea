/*
 * Applies one data-change message to the current-version index of a query entity. If the changed
 * entity is the query's main entity, a delete removes documents by id and any other type re-reads
 * and re-saves them. If it is a joined entity, every main-entity row whose foreign key points at a
 * changed id is re-read and saved. Changes to entities the query does not reference write nothing.
 * Documents come from EsBatchImportData.queryDocuments, so they match the initial load.
 */
package kd.bos.ext.hr.es.me.importdata.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.ext.hr.es.api.common.util.EsCommonUtils;
import kd.bos.ext.hr.es.api.storage.EsStorage;
import kd.bos.ext.hr.es.me.common.EsStrageBaseHelper;
import kd.bos.ext.hr.es.me.constants.EnumDataChangeType;
import kd.bos.ext.hr.es.me.dao.EntityEsConfigService;
import kd.bos.ext.hr.es.me.importdata.IEsIncrementDataProcess;
import kd.bos.entity.list.JoinEntity;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.orm.query.QFilter;

/**
 * 增量同步：主实体的数据新增、修改后重写文档，删除后移除文档；关联实体的数据变更后重写引用它的主实体文档
 */
public class EsIncrementDataProcess implements IEsIncrementDataProcess {

	private static final EsIncrementDataProcess INSTANCE = new EsIncrementDataProcess();

	public static IEsIncrementDataProcess getInstance() {
		return INSTANCE;
	}

	@Override
	public void proccessMessageToEs(String queryEntityName, String entityNumber, String dataChangeType, List<Object> idList) {
		QueryEntity queryEntity = EsBatchImportData.getQueryEntity(queryEntityName);
		String indexName = EsCommonUtils.getIndexName("hr", queryEntityName,
				EntityEsConfigService.getEsSyncSchemeConfig(queryEntityName).getInt("version"));
		EsStorage storage = EsStrageBaseHelper.init();
		// Only a change to the main entity can remove documents. A delete of a joined entity's row
		// takes the join path below and re-saves the referencing documents.
		if (queryEntity.getEntityName().equals(entityNumber)) {
			// Only "delete" removes documents; "insert", "update" and any other type take the save
			// path.
			if (EnumDataChangeType.DELETE.getType().equals(dataChangeType)) {
				storage.bulkDelete(indexName, idList);
			} else {
				storage.bulkSave(indexName, EsBatchImportData.queryDocuments(queryEntity, new QFilter("id", "in", idList)));
			}
			// Returning here keeps main-entity changes out of the join handling.
			return;
		}
		QFilter filter = null;
		// Builds one in-filter on the foreign key for each join with this entity name and ORs them
		// together, so a main row that references a changed id through any of them is picked up.
		for (JoinEntity joinEntity : queryEntity.getJoinEntitys()) {
			if (joinEntity.getEntityName().equals(entityNumber)) {
				QFilter joinFilter = new QFilter(joinEntity.getFKProperty(), "in", idList);
				filter = filter == null ? joinFilter : filter.or(joinFilter);
			}
		}
		// filter stays null when no join matches entityNumber, and then nothing is written.
		if (filter != null) {
			List<Map<String, Object>> documents = new ArrayList<>(EsBatchImportData.queryDocuments(queryEntity, filter));
			storage.bulkSave(indexName, documents);
		}
	}
}
