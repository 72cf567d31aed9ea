/*
 * Contract for applying one change message (changed entity, change type, ids) to a query entity's
 * index.
 */
package kd.bos.ext.hr.es.me.importdata;

import java.util.List;

/**
 * 增量同步：实体数据变更后更新索引中的文档
 */
public interface IEsIncrementDataProcess {

	void proccessMessageToEs(String queryEntityName, String entityNumber, String dataChangeType, List<Object> idList);
}
