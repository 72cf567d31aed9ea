/*
 * Contract for loading given ids of a query entity into its current-version index.
 */
package kd.bos.ext.hr.es.me.importdata;

import java.util.List;

/**
 * 初始化同步：批量导入查询对象的数据到新版本索引
 */
public interface IEsBatchImportData {

	void batchImportData(String queryEntityName, List<Object> idList);
}
