/*
 * Runnable that deletes the numbered indexes of one alias prefix, keeping only prefix_version. It
 * lists indexes through the EsStorage it was given and logs each deletion.
 */
package kd.bos.ext.hr.es.me.utils;

import kd.bos.ext.hr.es.api.storage.EsStorage;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 别名切换到新版本索引后，异步删除同前缀的旧版本索引
 */
public class AsynDeleteIndex implements Runnable {

	private static final Log LOGGER = LogFactory.getLog(AsynDeleteIndex.class);

	private final EsStorage storage;

	private final String indexPrefix;

	private final int version;

	public AsynDeleteIndex(EsStorage storage, String indexPrefix, int version) {
		this.storage = storage;
		this.indexPrefix = indexPrefix;
		this.version = version;
	}

	@Override
	public void run() {
		String currentIndex = indexPrefix + "_" + version;
		for (String indexName : storage.getIndexNames(indexPrefix + "_")) {
			// The part after the prefix must be all digits. With prefix "hr_emp" and version 3,
			// "hr_emp_2" is deleted, while "hr_emp_3" and "hr_emp_bak" stay. The underscore added
			// to the search prefix keeps "hr_employee_1" out of the list.
			if (!indexName.equals(currentIndex) && indexName.substring(indexPrefix.length() + 1).matches("\\d+")) {
				storage.deleteIndex(indexName);
				LOGGER.info("deleted old index {}", indexName);
			}
		}
	}
}
