/*
 * Builds a table that maps each parameter type value to the list of comparison operator maps a
 * rule condition of that type may use, and caches one table per language tag.
 * getComparisonOperatorsMapNoCache assembles the table by calling the per-type builder methods.
 * getComparisonOperatorsMap looks the table up under Lang.get().getLangTag() and builds and stores
 * it on a miss. The static initializer seeds the entry for the language current when the class
 * loads. Each builder returns a new mutable list, but a cached table and its lists are handed to
 * every caller asking under that tag.
 */
package kd.bos.ext.hr.ruleengine.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.ext.hr.ruleengine.enums.ParamTypeEnum;
import kd.bos.ext.hr.ruleengine.enums.RuleOperatorEnum;
import kd.bos.lang.Lang;

public class TypeOperatorsUtil {

	/**
	 * Language tag to full type-to-operators table; a concurrent map, so lookups and puts from
	 * several threads can run without external locking.
	 */
	private static Map<String, Map<String, List<Map<String, String>>>> optMap = Maps.newConcurrentMap();
	
	
	static {
		// Only the language current at class loading is filled here; any other tag is added lazily
		// by getComparisonOperatorsMap.
		optMap.put(Lang.get().getLangTag(), getComparisonOperatorsMapNoCache());
	}
	/**
	 * 获取操作符列表, 不使用缓存
	 */
	public static Map<String, List<Map<String, String>>> getComparisonOperatorsMapNoCache() {
		// Built once and stored under both DYNAMICOBJECT and BASEDATA, so those two keys share one
		// list instance and a change made through either key shows under the other.
		List<Map<String, String>> objectOptList = getObjectComparisonOperators();
		// Eleven entries are put below, which fits within the expected size of 16 without
		// resizing.
		Map<String, List<Map<String, String>>> comparisonOperatorsMap = Maps.newHashMapWithExpectedSize(16);
		comparisonOperatorsMap.put(ParamTypeEnum.BOOLEAN.getValue(), getBooleanComparisonOperators());
		comparisonOperatorsMap.put(ParamTypeEnum.DATE.getValue(), getDateComparisonOperators());
		comparisonOperatorsMap.put(ParamTypeEnum.STRING.getValue(), getStringComparisonOperators());
		comparisonOperatorsMap.put(ParamTypeEnum.NUMBER.getValue(), getNumberComparisonOperators());
		comparisonOperatorsMap.put(ParamTypeEnum.DYNAMICOBJECT.getValue(), objectOptList);
		comparisonOperatorsMap.put(ParamTypeEnum.MUL_DYNAMICOBJECT.getValue(), getMulObjectComparisonOperators());
		comparisonOperatorsMap.put(ParamTypeEnum.BASEDATA.getValue(), objectOptList);
		// ADMINORG gets its own list, because getAdminOrgComparisonOperators builds a fresh object
		// list before appending to it, leaving objectOptList untouched.
		comparisonOperatorsMap.put(ParamTypeEnum.ADMINORG.getValue(), getAdminOrgComparisonOperators());
		// Same operators as MUL_DYNAMICOBJECT, but held in a separate list instance.
		comparisonOperatorsMap.put(ParamTypeEnum.MUL_ADMINORG.getValue(), getMulAdminOrgComparisonOperators());

		comparisonOperatorsMap.put(ParamTypeEnum.ENUM.getValue(), getEnumComparisonOperators());
		comparisonOperatorsMap.put(ParamTypeEnum.MUL_ENUM.getValue(), getMulEnumComparisonOperators());

		return comparisonOperatorsMap;
	}
	
	/**
	 * 获取操作符列表，按当前语言使用缓存
	 */
	public static Map<String, List<Map<String, String>>> getComparisonOperatorsMap(){
		// The key is the current language tag, so each language keeps its own table.
		Map<String, List<Map<String, String>>> comparisonOperatorsMap = optMap.get(Lang.get().getLangTag());
		if(null != comparisonOperatorsMap) {
			return comparisonOperatorsMap;
		}
		// Two callers missing at once may both build a table; the later put replaces the earlier
		// one, and each caller returns the table it built itself.
		comparisonOperatorsMap = getComparisonOperatorsMapNoCache();
		optMap.put(Lang.get().getLangTag(), comparisonOperatorsMap);
		return comparisonOperatorsMap;
	}

	// 布尔操作符
	public static List<Map<String, String>> getBooleanComparisonOperators() {
		// Booleans offer only equality and inequality.
		List<Map<String, String>> paramList = Lists.newArrayListWithCapacity(8);
		paramList.add(RuleOperatorEnum.EQUAL.getOperatorMap());
		paramList.add(RuleOperatorEnum.NOT_EQUAL.getOperatorMap());
		return paramList;
	}

	// 时间操作符
	public static List<Map<String, String>> getDateComparisonOperators() {
		// Twenty-seven operators are added, so a capacity of 32 avoids any growth.
		List<Map<String, String>> paramList = Lists.newArrayListWithCapacity(32);
		paramList.add(RuleOperatorEnum.EQUAL.getOperatorMap());
		paramList.add(RuleOperatorEnum.NOT_EQUAL.getOperatorMap());
		paramList.add(RuleOperatorEnum.IS_NULL.getOperatorMap());
		paramList.add(RuleOperatorEnum.IS_NOT_NULL.getOperatorMap());
		// Relative comparisons come next, each in the order less-than, less-or-equal, then the
		// variant tied to today, and the same for greater.
		paramList.add(RuleOperatorEnum.LESS_THAN.getOperatorMap());
		paramList.add(RuleOperatorEnum.LESS_OR_EQUAL.getOperatorMap());
		paramList.add(RuleOperatorEnum.LESS_OR_EQUALS_TODAY.getOperatorMap());
		paramList.add(RuleOperatorEnum.GREATER_THAN.getOperatorMap());
		paramList.add(RuleOperatorEnum.GREATER_OR_EQUAL.getOperatorMap());
		paramList.add(RuleOperatorEnum.GREATER_OR_EQUALS_TODAY.getOperatorMap());

		// Relative-date operators follow, grouped by day, week, month (with the three-month
		// windows), quarter and year.
		paramList.add(RuleOperatorEnum.TODAY.getOperatorMap());
		paramList.add(RuleOperatorEnum.YESTERDAY.getOperatorMap());
		paramList.add(RuleOperatorEnum.TOMORROW.getOperatorMap());

		paramList.add(RuleOperatorEnum.THIS_WEEK.getOperatorMap());
		paramList.add(RuleOperatorEnum.LAST_WEEK.getOperatorMap());
		paramList.add(RuleOperatorEnum.NEXT_WEEK.getOperatorMap());

		paramList.add(RuleOperatorEnum.THIS_MONTH.getOperatorMap());
		paramList.add(RuleOperatorEnum.LAST_MONTH.getOperatorMap());
		paramList.add(RuleOperatorEnum.NEXT_MONTH.getOperatorMap());
		paramList.add(RuleOperatorEnum.LAST3MONTH.getOperatorMap());
		paramList.add(RuleOperatorEnum.NEXT3MONTH.getOperatorMap());

		paramList.add(RuleOperatorEnum.THIS_QUARTER.getOperatorMap());
		paramList.add(RuleOperatorEnum.LAST_QUARTER.getOperatorMap());
		paramList.add(RuleOperatorEnum.NEXT_QUARTER.getOperatorMap());

		paramList.add(RuleOperatorEnum.THIS_YEAR.getOperatorMap());
		paramList.add(RuleOperatorEnum.LAST_YEAR.getOperatorMap());
		paramList.add(RuleOperatorEnum.NEXT_YEAR.getOperatorMap());
		return paramList;
	}

	// 字符串操作符
	public static List<Map<String, String>> getStringComparisonOperators() {
		// Ten operators; unlike dates and numbers, strings get set membership and text matching
		// but no ordering comparisons.
		List<Map<String, String>> paramList = Lists.newArrayListWithCapacity(16);
		paramList.add(RuleOperatorEnum.EQUAL.getOperatorMap());
		paramList.add(RuleOperatorEnum.NOT_EQUAL.getOperatorMap());
		paramList.add(RuleOperatorEnum.IN.getOperatorMap());
		paramList.add(RuleOperatorEnum.NOT_IN.getOperatorMap());
		paramList.add(RuleOperatorEnum.IS_NULL.getOperatorMap());
		paramList.add(RuleOperatorEnum.IS_NOT_NULL.getOperatorMap());
		paramList.add(RuleOperatorEnum.CONTAINS.getOperatorMap());
		paramList.add(RuleOperatorEnum.NOT_CONTAINS.getOperatorMap());
		paramList.add(RuleOperatorEnum.STARTS_WITH.getOperatorMap());
		paramList.add(RuleOperatorEnum.ENDS_WITH.getOperatorMap());
		return paramList;
	}

	// 对象类型操作符
	public static List<Map<String, String>> getObjectComparisonOperators() {
		// Lists IN and NOT_IN before equality, unlike the string and enum lists; this list is also
		// the base that getAdminOrgComparisonOperators extends.
		List<Map<String, String>> paramList = Lists.newArrayListWithCapacity(16);
		paramList.add(RuleOperatorEnum.IN.getOperatorMap());
		paramList.add(RuleOperatorEnum.NOT_IN.getOperatorMap());
		paramList.add(RuleOperatorEnum.EQUAL.getOperatorMap());
		paramList.add(RuleOperatorEnum.NOT_EQUAL.getOperatorMap());
		paramList.add(RuleOperatorEnum.IS_NULL.getOperatorMap());
		paramList.add(RuleOperatorEnum.IS_NOT_NULL.getOperatorMap());
		return paramList;
	}

	// 多选对象类型操作符
	public static List<Map<String, String>> getMulObjectComparisonOperators() {
		List<Map<String, String>> paramList = Lists.newArrayListWithCapacity(16);
		paramList.add(RuleOperatorEnum.IN.getOperatorMap());
		paramList.add(RuleOperatorEnum.NOT_IN.getOperatorMap());
		// Multi-select objects use MUL_EQUAL and MUL_NOT_EQUAL in place of EQUAL and NOT_EQUAL;
		// the other four operators match the single-object list.
		paramList.add(RuleOperatorEnum.MUL_EQUAL.getOperatorMap());
		paramList.add(RuleOperatorEnum.MUL_NOT_EQUAL.getOperatorMap());
		paramList.add(RuleOperatorEnum.IS_NULL.getOperatorMap());
		paramList.add(RuleOperatorEnum.IS_NOT_NULL.getOperatorMap());
		return paramList;
	}

	// 数字操作符
	public static List<Map<String, String>> getNumberComparisonOperators() {
		// Numbers get equality and ordering only, with no IS_NULL or IS_NOT_NULL, unlike dates and
		// strings.
		List<Map<String, String>> paramList = Lists.newArrayListWithCapacity(16);
		paramList.add(RuleOperatorEnum.EQUAL.getOperatorMap());
		paramList.add(RuleOperatorEnum.NOT_EQUAL.getOperatorMap());
		paramList.add(RuleOperatorEnum.LESS_THAN.getOperatorMap());
		paramList.add(RuleOperatorEnum.GREATER_THAN.getOperatorMap());
		paramList.add(RuleOperatorEnum.LESS_OR_EQUAL.getOperatorMap());
		paramList.add(RuleOperatorEnum.GREATER_OR_EQUAL.getOperatorMap());
		return paramList;
	}

	// 枚举操作符
	public static List<Map<String, String>> getEnumComparisonOperators() {
		// Same six operators as the object list, but with equality ahead of set membership.
		List<Map<String, String>> paramList = Lists.newArrayListWithCapacity(16);
		paramList.add(RuleOperatorEnum.EQUAL.getOperatorMap());
		paramList.add(RuleOperatorEnum.NOT_EQUAL.getOperatorMap());
		paramList.add(RuleOperatorEnum.IN.getOperatorMap());
		paramList.add(RuleOperatorEnum.NOT_IN.getOperatorMap());
		paramList.add(RuleOperatorEnum.IS_NULL.getOperatorMap());
		paramList.add(RuleOperatorEnum.IS_NOT_NULL.getOperatorMap());
		return paramList;
	}

	// 多选枚举操作符
	public static List<Map<String, String>> getMulEnumComparisonOperators() {
		List<Map<String, String>> paramList = Lists.newArrayListWithCapacity(16);
		// Multi-select enums offer no IN or NOT_IN, unlike multi-select objects.
		paramList.add(RuleOperatorEnum.MUL_EQUAL.getOperatorMap());
		paramList.add(RuleOperatorEnum.MUL_NOT_EQUAL.getOperatorMap());
		paramList.add(RuleOperatorEnum.IS_NULL.getOperatorMap());
		paramList.add(RuleOperatorEnum.IS_NOT_NULL.getOperatorMap());
		return paramList;
	}

	// 行政组织操作符
	public static List<Map<String, String>> getAdminOrgComparisonOperators() {
		// Relies on getObjectComparisonOperators returning a new list on each call, so appending
		// does not alter other lists; the result holds seven operators with IS_OR_IS_SUB last.
		List<Map<String, String>> paramList = getObjectComparisonOperators();
		paramList.add(RuleOperatorEnum.IS_OR_IS_SUB.getOperatorMap());
		return paramList;
	}

	// 多选行政组织操作符
	public static List<Map<String, String>> getMulAdminOrgComparisonOperators() {
		// Delegates, so any change to the multi-object operators also applies to multi-select
		// admin orgs.
		return getMulObjectComparisonOperators();
	}

}
