/*
 * Creates a new EsStorage on every call, bound to the server handle from
 * ElasticsearchReplacement.get().
 */
package kd.bos.ext.hr.es.me.common;

import kd.bos.ext.hr.es.api.storage.EsStorage;

import replacement.es.ElasticsearchReplacement;

/**
 * ES存储的获取
 */
public class EsStrageBaseHelper {

	public static EsStorage init() {
		return new EsStorage(ElasticsearchReplacement.get());
	}
}
