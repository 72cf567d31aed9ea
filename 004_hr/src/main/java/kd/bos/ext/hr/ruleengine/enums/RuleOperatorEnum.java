/*
 * Enumerates rule comparison operators. Each has a stored value, a default display name and a
 * resource id for localized lookup. getOperatorMap turns one constant into a value/name pair, with
 * the name loaded through ResManager from the bos-ext-hr resources.
 */
package kd.bos.ext.hr.ruleengine.enums;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 规则条件的比较符：值为比较符标识，名称按当前语言显示。
 * 以d、w、m、q、y结尾的日期比较符（相对今天的天、周、月、季、年）及为空、不为空不需要值
 */
public enum RuleOperatorEnum {

	/**
	 * The value is what gets stored and compared. EQUAL and MUL_EQUAL, and NOT_EQUAL and
	 * MUL_NOT_EQUAL, share a display name, so only the value tells them apart.
	 */
	EQUAL("=", "等于", "RuleOperatorEnum_0"),
	NOT_EQUAL("!=", "不等于", "RuleOperatorEnum_1"),
	IN("in", "包含任一", "RuleOperatorEnum_2"),
	NOT_IN("not_in", "不包含任一", "RuleOperatorEnum_3"),
	IS_NULL("is_null", "为空", "RuleOperatorEnum_4"),
	IS_NOT_NULL("is_not_null", "不为空", "RuleOperatorEnum_5"),
	LESS_THAN("<", "小于", "RuleOperatorEnum_6"),
	LESS_OR_EQUAL("<=", "小于或等于", "RuleOperatorEnum_7"),
	/**
	 * Relative date values take the form of an optional sign, a count and a unit letter d, w, m, q
	 * or y, e.g. "-3m" for the last three months. A "<=" or ">=" prefix on "0d" compares against
	 * today.
	 */
	LESS_OR_EQUALS_TODAY("<=0d", "小于或等于今天", "RuleOperatorEnum_8"),
	GREATER_THAN(">", "大于", "RuleOperatorEnum_9"),
	GREATER_OR_EQUAL(">=", "大于或等于", "RuleOperatorEnum_10"),
	GREATER_OR_EQUALS_TODAY(">=0d", "大于或等于今天", "RuleOperatorEnum_11"),
	TODAY("0d", "今天", "RuleOperatorEnum_12"),
	YESTERDAY("-1d", "昨天", "RuleOperatorEnum_13"),
	TOMORROW("1d", "明天", "RuleOperatorEnum_14"),
	THIS_WEEK("0w", "本周", "RuleOperatorEnum_15"),
	LAST_WEEK("-1w", "上周", "RuleOperatorEnum_16"),
	NEXT_WEEK("1w", "下周", "RuleOperatorEnum_17"),
	THIS_MONTH("0m", "本月", "RuleOperatorEnum_18"),
	LAST_MONTH("-1m", "上月", "RuleOperatorEnum_19"),
	NEXT_MONTH("1m", "下月", "RuleOperatorEnum_20"),
	LAST3MONTH("-3m", "最近三个月", "RuleOperatorEnum_21"),
	NEXT3MONTH("3m", "未来三个月", "RuleOperatorEnum_22"),
	THIS_QUARTER("0q", "本季", "RuleOperatorEnum_23"),
	LAST_QUARTER("-1q", "上季", "RuleOperatorEnum_24"),
	NEXT_QUARTER("1q", "下季", "RuleOperatorEnum_25"),
	THIS_YEAR("0y", "今年", "RuleOperatorEnum_26"),
	LAST_YEAR("-1y", "去年", "RuleOperatorEnum_27"),
	NEXT_YEAR("1y", "明年", "RuleOperatorEnum_28"),
	CONTAINS("contains", "包含", "RuleOperatorEnum_29"),
	NOT_CONTAINS("not_contains", "不包含", "RuleOperatorEnum_30"),
	STARTS_WITH("starts_with", "开始于", "RuleOperatorEnum_31"),
	ENDS_WITH("ends_with", "结束于", "RuleOperatorEnum_32"),
	/**
	 * The mul_ variants carry their own values so they can be told apart from = and != when
	 * stored.
	 */
	MUL_EQUAL("mul_equal", "等于", "RuleOperatorEnum_33"),
	MUL_NOT_EQUAL("mul_not_equal", "不等于", "RuleOperatorEnum_34"),
	IS_OR_IS_SUB("is_or_is_sub", "等于或下级", "RuleOperatorEnum_35");

	private final String value;

	private final String name;

	private final String resourceId;

	RuleOperatorEnum(String value, String name, String resourceId) {
		this.value = value;
		this.name = name;
		this.resourceId = resourceId;
	}

	public String getValue() {
		return value;
	}

	/**
	 * 比较符的值与当前语言的名称
	 */
	public Map<String, String> getOperatorMap() {
		// An initial capacity of 4 holds the two entries without resizing.
		Map<String, String> map = new HashMap<>(4);
		map.put("value", value);
		// name is the default text and resourceId the key passed to loadKDString for the
		// bos-ext-hr project.
		map.put("name", ResManager.loadKDString(name, resourceId, "bos-ext-hr"));
		return map;
	}
}
