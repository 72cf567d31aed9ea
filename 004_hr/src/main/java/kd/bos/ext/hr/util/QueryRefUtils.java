/*
 * Finds the separator between field aliases in a display-property string and turns it into commas.
 * Aliases come from QueryEntityUtil.getDisplayFieldNames4Designer; every alias is stripped out,
 * longest first, and what remains is treated as the separator.
 */
package kd.bos.ext.hr.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;

/**
 * 获取查询引用字段（基础资料引用字段）工具类
 */
public class QueryRefUtils {
	
	/**
	 * 根据字段映射，移除默认连接符号
	 * @param displayProp
	 * @param baseEntityNumber
	 * @return
	 */
	public static String removeConnectorByNumber(String displayProp, String baseEntityNumber) {
		// Resolves the entity number to its metadata id, then continues by id.
		String baseEntityId = MetadataDao.getIdByNumber(baseEntityNumber, MetaCategory.Entity);
		return removeConnectorById(displayProp, baseEntityId);
	}
	
	/**
	 * 根据字段映射，移除默认连接符号
	 * @param displayProp
	 * @param baseEntityId
	 * @return
	 */
	public static String removeConnectorById(String displayProp, String baseEntityId) {
		List<QuerySelectField> displayFieldList = QueryEntityUtil.getDisplayFieldNames4Designer(baseEntityId);
		return removeConnector(displayProp, displayFieldList);
	}
	
	/**
	 * 移除连接符号
	 * @param displayProp
	 * @param displayFieldList
	 * @return
	 */
	public static String removeConnector(String displayProp, List<QuerySelectField> displayFieldList) {
		String connector = displayProp;
		// Longest first so "customer.name" is removed whole before "name" can split it.
		List<String> fieldList = displayFieldList.stream().map(QuerySelectField::getAlias).sorted((o1, o2) -> o2.length() - o1.length()).collect(Collectors.toList());
		for(String querySelectField : fieldList)
		{
			connector = connector.replace(querySelectField, "");
		}
		// If nothing remains, the string held only aliases and is returned unchanged.
		if (!"".equals(connector)) {
			// A "()" remainder turns "number(name)" into "number,name," and the last character is
			// cut off; otherwise "number--name" with remainder "--" gives "number,name".
			return "()".equals(connector)?displayProp.replaceAll("[( )]", ",").substring(0,displayProp.length()-1):displayProp.replace(getRepeatUnit(connector, displayProp), ",");
		}
		return displayProp;
	}
	
	/**
	 * 获取重复连接符号中的单个连接符号
	 * @param connector
	 * @param displayProp
	 * @return
	 */
	private static String getRepeatUnit(String connector, String displayProp) {
		// Example: remainder "----" from "a--b--c": unit "-" fails since "--" occurs in the input;
		// "--" divides 4 and "----" does not occur, so "--" is returned. A one-character remainder
		// skips the loop.
		for (int len = 1; len < connector.length(); len++) {
			String unit = connector.substring(0, len);
			if (connector.length() % len == 0 && connector.replace(unit, "").isEmpty() && !displayProp.contains(unit + unit)) {
				return unit;
			}
		}
		return connector;
	}
	
	/**
	 * 获取连接符号
	 * @param displayProp
	 * @param baseEntityId
	 * @return
	 */
	public static String getConnector(String displayProp, String baseEntityId) {
		String connector = displayProp;
		List<QuerySelectField> displayFieldList = QueryEntityUtil.getDisplayFieldNames4Designer(baseEntityId);
		List<String> fieldList = displayFieldList.stream().map(QuerySelectField::getAlias).sorted((o1, o2) -> o2.length() - o1.length()).collect(Collectors.toList());
		for(String querySelectField : fieldList)
		{
			connector = connector.replace(querySelectField, "");
		}
		// Empty when the string held only aliases.
		return connector;
	}
}
