/*
 * Builds Elasticsearch names. The alias joins the app name and the query entity name with an
 * underscore, and the index name appends the version to that alias.
 */
package kd.bos.ext.hr.es.api.common.util;

import java.util.Locale;

/**
 * ES索引命名工具：别名为 应用_查询对象，索引为 别名_版本号
 */
public class EsCommonUtils {

	public static String getIndexAliasName(String appName, String queryEntityName) {
		// Locale.ROOT keeps lower-casing independent of the server's default locale; e.g. ("hr",
		// "Emp_Q") gives "hr_emp_q", and getIndexName with version 2 gives "hr_emp_q_2".
		return (appName + "_" + queryEntityName).toLowerCase(Locale.ROOT);
	}

	public static String getIndexName(String appName, String queryEntityName, int version) {
		return getIndexAliasName(appName, queryEntityName) + "_" + version;
	}
}
