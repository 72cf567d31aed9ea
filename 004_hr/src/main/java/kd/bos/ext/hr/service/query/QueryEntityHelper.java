/*
 * Queries a query entity's main entity with the caller's comma-separated aliases and returns one
 * page of rows. Join-entity aliases are rewritten to foreign-key paths the same way
 * EsBatchImportData.queryDocuments does it. Paging happens in memory: the query fetches up to
 * start + limit rows, and the rows before start are dropped.
 */
package kd.bos.ext.hr.service.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 查询对象的数据查询：按查询对象的字段读取主实体（关联实体的字段经关联字段读取），排序并分页
 */
public class QueryEntityHelper {

	private static final QueryEntityHelper INSTANCE = new QueryEntityHelper();

	public static QueryEntityHelper getInstance() {
		return INSTANCE;
	}

	public DynamicObjectCollection getQueryDyoColl(QueryEntityType queryEntityType, String selectFields, QFilter[] filters,
			String orderBy, int start, int limit) {
		List<String> fields = new ArrayList<>();
		for (String alias : selectFields.split(",")) {
			String field = alias.trim();
			// E.g. alias "dept.name", with a join on entity dept whose foreign key is "deptid",
			// becomes "deptid.name as dept.name". The trimmed alias is always kept as the column
			// name.
			String[] aliass = field.split("\\.", 2);
			for (JoinEntity joinEntity : queryEntityType.getJoinEntitys()) {
				if (aliass.length == 2 && aliass[0].equals(joinEntity.getEntityName())) {
					field = joinEntity.getFKProperty() + "." + aliass[1];
				}
			}
			fields.add(field + " as " + alias.trim());
		}
		DynamicObjectCollection rows = QueryServiceHelper.query(queryEntityType.getEntityName(), String.join(",", fields),
				filters, orderBy, limit < 0 ? -1 : start + limit);
		DynamicObjectCollection page = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
		// Math.max makes a negative start begin at row 0.
		for (int i = Math.max(start, 0); i < rows.size(); i++) {
			DynamicObject row = rows.get(i);
			page.add(row);
		}
		return page;
	}
}
