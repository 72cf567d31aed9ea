/*
 * Rewrites a filter list in place. Each "ftlike" filter, matched case-insensitively, becomes an OR
 * of equality filters on the same value, one per comma-separated property. Other filters and null
 * entries are left untouched.
 */
package kd.bos.ext.hr.util;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 精确搜索：把全文模糊匹配条件（ftlike）改为各字段等于搜索值的或条件
 */
public class FLikeTransUtil {

	private static final String FTLIKE = "ftlike";

	public static void ftlikeTransEq(List<QFilter> filters) {
		for (int i = 0; i < filters.size(); i++) {
			QFilter filter = filters.get(i);
			if (filter != null && FTLIKE.equalsIgnoreCase(filter.getCP())) {
				QFilter eqFilter = null;
				// E.g. property "name, number" with value "abc" becomes name = abc OR number =
				// abc; each field name is trimmed.
				for (String field : filter.getProperty().split(",")) {
					QFilter one = new QFilter(field.trim(), "=", filter.getValue());
					eqFilter = eqFilter == null ? one : eqFilter.or(one);
				}
				filters.set(i, eqFilter);
			}
		}
	}
}
