/*
 * Wraps one Elasticsearch server handle for index upkeep and document writes: listing indexes by
 * name prefix, deleting an index, moving an alias, and bulk saving or deleting documents keyed by
 * id. Callers get an instance from EsStrageBaseHelper.init and may hand it on, as AsynDeleteIndex
 * does.
 */
package kd.bos.ext.hr.es.api.storage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import replacement.es.ElasticsearchReplacement;

/**
 * ES存储：索引、别名和文档的读写
 */
public class EsStorage {

	private final ElasticsearchReplacement server;

	public EsStorage(ElasticsearchReplacement server) {
		this.server = server;
	}

	/**
	 * 别名从原索引移除并指向新索引
	 */
	public void removeAndAddAliases(String indexName, String aliasName) {
		server.moveAlias(aliasName, indexName);
	}

	/**
	 * 以前缀开头的索引
	 */
	public List<String> getIndexNames(String indexPrefix) {
		// This is a plain startsWith match, so "hr_emp_" also matches "hr_emp_bak"; callers filter
		// the result further.
		List<String> names = new ArrayList<>();
		for (String name : server.indexNames()) {
			if (name.startsWith(indexPrefix)) {
				names.add(name);
			}
		}
		return names;
	}

	public void deleteIndex(String indexName) {
		server.deleteIndex(indexName);
	}

	/**
	 * 按文档的id批量写入索引或别名
	 */
	public void bulkSave(String indexName, List<Map<String, Object>> documents) {
		// Documents are keyed by String.valueOf of their "id" entry. Documents with the same id
		// collapse to the last one, a missing id becomes the key "null", and the LinkedHashMap
		// keeps the input order.
		Map<String, Map<String, Object>> byId = new LinkedHashMap<>();
		for (Map<String, Object> document : documents) {
			byId.put(String.valueOf(document.get("id")), document);
		}
		server.index(indexName, byId);
	}

	public void bulkDelete(String indexName, List<Object> ids) {
		// Ids are converted with String.valueOf, so they match the keys that bulkSave wrote.
		List<String> keys = new ArrayList<>();
		for (Object id : ids) {
			keys.add(String.valueOf(id));
		}
		server.delete(indexName, keys);
	}
}
