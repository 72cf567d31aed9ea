/*
 * Validates rule-engine configuration (decision tables, roster conditions, result lists, target
 * settings, test inputs and condition expressions) and collects localized messages in a
 * RuleValidateInfo for the caller to show. Each String entry point parses JSON with
 * SerializationUtils and hands the objects to an overload or helper. Combined checks such as
 * validDecisionTable, validDecisionTableHead and validTarget run every part and append the message
 * lists in a fixed order. Numeric values go through validNumber, which checks that the value
 * parses, has at most 10 decimal places and lies strictly inside the long range; the key constant
 * picks the message wording in the get...Msg switches. The class holds no mutable state.
 */
package kd.bos.ext.hr.ruleengine.utils;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.hr.ruleengine.enums.ParamTypeEnum;
import kd.bos.ext.hr.ruleengine.infos.ConditionExpressInfo;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionConditionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableBodyInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableHeadInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableInfo;
import kd.bos.ext.hr.ruleengine.infos.ResultInfo;
import kd.bos.ext.hr.ruleengine.infos.RosterInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleResultInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleRosterConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;

/**
 * 规则引擎配置的校验工具
 */
public class RuleValidateUtil {

	/**
	 *  不需要值的比较符
	 */
	private static final String[] patterns = {
			"^.+d$",
			"^.+w$",
			"^.+m$",
			"^.+q$",
			"^.+y$",
			"is_null",
			"is_not_null"};

	/*
	 * 校验提示信息的分类标识
	 */
	private static final String DECISION_TABLE_CONDITION = "decisionTableCondition";
	/**
	 * This key and DECISION_TABLE_CONDITION are passed by validDecisionTableBody to validNumber
	 * with the 1-based row number and the cell's displayCondition as title, so their messages name
	 * both row and column.
	 */
	private static final String DECISION_TABLE_RESULT = "decisionTableResult";
	/**
	 * These three keys travel through validResult and choose the wording in getResultMsg,
	 * getResultParamMsg, getResultParamRepeatMsg and getResultValueMsg, as well as in the
	 * number-message switches, with the 1-based list position as index.
	 */
	private static final String ROSTER_RESULT = "rosterResult";
	private static final String RULE_RESULT = "ruleResult";
	private static final String DEFAULT_RESULT = "defaultResult";

	/**
	 * Both keys are used only with index 0 and a null title, so their number messages carry no
	 * position.
	 */
	private static final String TARGET_RESULT = "targetResult";
	private static final String TARGET_ELSE = "targetElse";

	/**
	 * RULE_CONDITION messages show the condition name as title; RULE_TEST messages show the
	 * 1-based position in the test parameter list.
	 */
	private static final String RULE_CONDITION = "ruleCondition";
	private static final String RULE_TEST = "ruleTest";

	/**
	 * 判断传入的 JSON 字符串是否符合判定规则表的规范
	 * @param decisionTableJson 需要验证的规则表JSON字符串
	 * @return RuleValidateInfo对象，包含验证结果信息
	 */
	public static RuleValidateInfo validDecisionTable(String decisionTableJson) {
		// 将JSON字符串转换为DecisionTableInfo对象
		DecisionTableInfo decisionTableInfo = SerializationUtils.fromJsonString(decisionTableJson, DecisionTableInfo.class);
		// The JSON form only parses and reuses the object overload, so both entry points give the
		// same messages: head problems first, then body problems.
		return validDecisionTable(decisionTableInfo);
	}


	/**
	 * 验证判定规则表是否合法
	 * @param decisionTableInfo 规则表对象
	 * @return RuleValidateInfo对象，包含验证结果信息
	 */
	public static RuleValidateInfo validDecisionTable(DecisionTableInfo decisionTableInfo) {
		// 验证规则表头部
		RuleValidateInfo info = validDecisionTableHead(decisionTableInfo.getTableHead());
		// 验证规则表体
		RuleValidateInfo info2 = validDecisionTableBody(decisionTableInfo.getTableBody());
		// 将info2的错误信息添加到info中
		info.addMsgs(info2.getMsgList());

		return info;
	}


	/**
	 * 验证规则表判定集头部
	 * @param decisionTableHeadJson 规则表头部JSON字符串
	 * @return RuleValidateInfo对象，包含验证结果信息
	 */
	public static RuleValidateInfo validDecisionTableHead(String decisionTableHeadJson) {

		// 将JSON字符串转换为DecisionTableHeadInfo对象
		DecisionTableHeadInfo decisionTableHeadInfo = SerializationUtils.fromJsonString(decisionTableHeadJson, DecisionTableHeadInfo.class);
		return validDecisionTableHead(decisionTableHeadInfo);
	}


	/**
	 * 验证规则表判定集头部
	 * @param decisionTableHeadInfo 规则表头部对象
	 * @return RuleValidateInfo对象，包含验证结果信息
	 */
	public static RuleValidateInfo validDecisionTableHead(DecisionTableHeadInfo decisionTableHeadInfo) {
		// 验证条件参数部分
		RuleValidateInfo info = validDecisionTableConditionParams(decisionTableHeadInfo.getConditionParams());
		// 验证结果参数部分
		RuleValidateInfo info2 = validDecisionTableResultParams(decisionTableHeadInfo.getResultParams());
		// 将结果参数的错误信息添加到info中
		info.addMsgs(info2.getMsgList());
		// Condition-parameter messages come first, then result-parameter messages; both lists are
		// checked even when the other one is empty.
		return info;
	}


	/**
	 * 验证规则表判定集头部条件参数
	 * @param conditionParamsJson 规则表判定集头部条件参数JSON字符串
	 * @return RuleValidateInfo对象，包含验证结果信息
	 */
	public static RuleValidateInfo validDecisionTableConditionParams(String conditionParamsJson) {
		// 转化为DecisionConditionParamInfo对象列表
		List<DecisionConditionParamInfo> conditionParams = SerializationUtils.fromJsonStringToList(conditionParamsJson, DecisionConditionParamInfo.class);
		return validDecisionTableConditionParams(conditionParams);
	}

	/**
	 * 验证判定表头部的条件参数列表是否有效
	 * @param conditionParams 判定表头部的条件参数列表
	 * @return 验证后的RuleValidateInfo对象
	 */
	public static RuleValidateInfo validDecisionTableConditionParams(List<DecisionConditionParamInfo> conditionParams) {
		RuleValidateInfo info = new RuleValidateInfo();
		// 如果 conditionParams 为空或 null，则报告
		if (conditionParams == null || conditionParams.isEmpty()) {
			// An empty or missing list yields this single message and skips the per-item checks.
			info.addMsg(getI18N("请配置条件参数", "RuleValidateUtil_decisionTable_headCondition_0"));
		} else {
			for (int i = 0; i < conditionParams.size(); i++) {
				// 获取第i个条件参数
				DecisionConditionParamInfo conditionParamInfo = conditionParams.get(i);
				// 如果条件参数名称为空，则报告
				if (StringUtils.isEmpty(conditionParamInfo.getName())) {
					// The position shown comes from the item's own index field, not from the loop
					// counter, so it is whatever the stored JSON carries.
					info.addMsg(String.format(getI18N("请配置第%s个条件参数名称", "RuleValidateUtil_decisionTable_headCondition_1"), conditionParamInfo.getIndex()));
				}
				// 如果条件参数比较符为空，则报告
				if (null == conditionParamInfo.getOpt() || StringUtils.isEmpty((CharSequence) conditionParamInfo.getOpt().get("value"))) {
					// The operator is read from the opt map's "value" entry; a missing map or a
					// blank entry counts as unconfigured, and one item can raise both the name and
					// the operator message.
					info.addMsg(String.format(getI18N("请配置第%s个条件参数比较符", "RuleValidateUtil_decisionTable_headCondition_2"), conditionParamInfo.getIndex()));
				}
			}
		}
		return info;
	}



	/**
	 * 验证规则表判定集头部结果参数
	 * @param resultParamsJson 规则表判定集头部结果参数JSON字符串
	 * @return RuleValidateInfo对象，包含验证结果信息
	 */
	public static RuleValidateInfo validDecisionTableResultParams(String resultParamsJson) {
		// 将JSON字符串转换成DecisionParamInfo对象列表
		List<DecisionParamInfo> resultParams = SerializationUtils.fromJsonStringToList(resultParamsJson, DecisionParamInfo.class);
		return validDecisionTableResultParams(resultParams);
	}

	/**
	 * 验证判定集头部结果参数信息列表是否有效
	 * @param resultParams 判定集头部结果参数信息列表
	 * @return 验证后的RuleValidateInfo对象
	 */
	public static RuleValidateInfo validDecisionTableResultParams(List<DecisionParamInfo> resultParams) {
		RuleValidateInfo info = new RuleValidateInfo();
		// 如果 resultParams 为空或 null，则报告
		if (resultParams == null || resultParams.isEmpty()) {
			// Same empty-list rule as for condition parameters; below, only the name is checked,
			// since result parameters need no operator.
			info.addMsg(getI18N("请配置条件结果", "RuleValidateUtil_decisionTable_headResult_0"));
		} else {
			for (int i = 0; i < resultParams.size(); i++) {
				// 获取第i个结果参数
				DecisionParamInfo resultParamInfo = resultParams.get(i);
				// 如果结果参数名称为空，则报告
				if (StringUtils.isEmpty(resultParamInfo.getName())) {
					info.addMsg(String.format(getI18N("请配置第%s个条件结果名称", "RuleValidateUtil_decisionTable_headResult_1"), resultParamInfo.getIndex()));
				}
			}
		}
		return info;
	}


	/**
	 * 验证判定表表体（JSON格式）规则是否合法
	 * @param decisionTableBodyJson 判定表表体（JSON格式）
	 * @return 判定表表体规则验证结果
	 */
	public static RuleValidateInfo validDecisionTableBody(String decisionTableBodyJson) {
		// 将JSON字符串转换为DecisionTableBodyInfo对象列表
		List<DecisionTableBodyInfo> decisionTableBodyList = SerializationUtils.fromJsonStringToList(decisionTableBodyJson, DecisionTableBodyInfo.class);
		return validDecisionTableBody(decisionTableBodyList);
	}


	/**
	 * 验证判定表表体是否合法
	 * @param decisionTableBodyList 判定表表体（DecisionTableBodyInfo对象列表）
	 * @return 判定表表体规则验证结果（RuleValidateInfo对象）
	 */
	public static RuleValidateInfo validDecisionTableBody(List<DecisionTableBodyInfo> decisionTableBodyList) {
		// Rows are checked one by one; each row can add condition messages and result messages,
		// all numbered i + 1.
		RuleValidateInfo info = new RuleValidateInfo();
		for (int i = 0; i < decisionTableBodyList.size(); i++) {
			// hasCondition turns true when any cell has a value, when a required min-org cell is
			// reported empty, or when a blank cell's operator needs no value; hasResult needs at
			// least one non-blank result cell.
			boolean hasCondition = false;
			boolean hasResult = false;
			// 获取判定表表体中第i行的条件值和结果值
			DecisionTableBodyInfo decisionTableBodyInfo = decisionTableBodyList.get(i);
			Map<String, Map<String, String>> conditionValue = decisionTableBodyInfo.getConditionValue();
			// 检查condition是否合法
			if (conditionValue != null && !conditionValue.isEmpty()) {
				// 遍历判断各个condition的合法性
				for (Map<String, String> value : conditionValue.values()) {
					// Each cell is a string map read through the keys value, type, opt,
					// displayCondition and isMinOrgFirst; trimming makes a whitespace-only value
					// count as empty.
					String valueStr = trim(value.get("value"));
					// 如果有最小组织匹配方式，则校验值不能为空
					if (Boolean.parseBoolean(value.get("isMinOrgFirst")) && StringUtils.isEmpty(valueStr)) {
						// A cell flagged isMinOrgFirst must have a value; reporting it also sets
						// hasCondition, so the row does not get the generic "configure the
						// condition" message on top.
						info.addMsg(String.format(getI18N("第%1$s个规则条件(%2$s)不能为空", "RuleValidateUtil_decisionTable_bodyCondition_4"), i + 1, value.get("displayCondition")));
						hasCondition = true;
					}
					// Only non-blank cells whose type equals the NUMBER enum value are checked as
					// numbers.
					if (StringUtils.isNotEmpty(valueStr)) {
						// 设置标志位
						hasCondition = true;
						// 如果value类型为数字
						if (ParamTypeEnum.NUMBER.getValue().equals(value.get("type"))) {
							// 校验是否合法
							validNumber(info, valueStr, DECISION_TABLE_CONDITION, i + 1, value.get("displayCondition"));
						}
					} else if (!hasCondition) {
						// 比较符不需要值时也视为已配置条件
						hasCondition = !isNeedValue(value.get("opt"));
					}
				}
				// Example: a row whose only cell is {value: "", opt: "is_null"} gets hasCondition
				// true from isNeedValue and passes; with a blank operator, or one that matches
				// none of the patterns, hasCondition stays false and the row is reported here.
				if (!hasCondition) {
					info.addMsg(String.format(getI18N("请配置第%s个规则的条件", "RuleValidateUtil_decisionTable_bodyCondition_0"), i + 1));
				}
			} else {
				// A row with no condition map at all gets the same message as a row where every
				// cell is empty.
				info.addMsg(String.format(getI18N("请配置第%s个规则的条件", "RuleValidateUtil_decisionTable_bodyCondition_0"), i + 1));
			}

			// 检查result是否合法
			Map<String, Map<String, String>> resultValue = decisionTableBodyInfo.getResultValue();
			// 遍历判断各个result的合法性
			if (resultValue != null && !resultValue.isEmpty()) {
				// Only non-blank result values count; NUMBER-typed ones are number-checked with
				// the DECISION_TABLE_RESULT wording.
				for (Map<String, String> value : resultValue.values()) {
					String valueStr = trim(value.get("value"));
					if (StringUtils.isNotEmpty(valueStr)) {
						// 设置结果标志为true
						hasResult = true;
						// 如果value类型为数字
						if (ParamTypeEnum.NUMBER.getValue().equals(value.get("type"))) {
							// 验证是否为合法的数字
							validNumber(info, valueStr, DECISION_TABLE_RESULT, i + 1, value.get("displayCondition"));
						}
					}
				}
				// 如果所有的结果都为空
				if (!hasResult) {
					// Reported when every result cell is blank after trimming; unlike conditions,
					// no operator can excuse an empty result.
					info.addMsg(String.format(getI18N("请配置第%s个规则的结果", "RuleValidateUtil_decisionTable_bodyResult_0"), i + 1));
				}
			} else {
				info.addMsg(String.format(getI18N("请配置第%s个规则的结果", "RuleValidateUtil_decisionTable_bodyResult_0"), i + 1));
			}
		}
		return info;
	}




	/**
	 * 校验特殊名单下的规则配置是否合法
	 * @param conditionJson JSON格式字符串，包含rosterList列表
	 * @return 校验结果
	 */
	public static RuleValidateInfo validRosterCondition(String conditionJson) {
		// Blank JSON returns at once with a single message and is not parsed.
		RuleValidateInfo info = new RuleValidateInfo();
		if (StringUtils.isEmpty(conditionJson)) {
			info.addMsg(getI18N("请配置特殊名单条件", "RuleValidateUtil_roster_condition_0"));
			return info;
		}

		RuleRosterConditionInfo ruleConditionInfo = SerializationUtils.fromJsonString(conditionJson, RuleRosterConditionInfo.class);
		List<RosterInfo> conditionList = ruleConditionInfo.getRosterList();

		// An empty roster list gets the same message as blank JSON.
		if (conditionList.isEmpty()) {
			info.addMsg(getI18N("请配置特殊名单条件", "RuleValidateUtil_roster_condition_0"));
		} else {
			// 遍历所有的条件，并检查参数和值是否存在
			for (RosterInfo conditionInfo : conditionList) {
				// Each roster entry needs a non-empty param and a non-blank value; the position
				// shown is the entry's index field plus one.
				if (StringUtils.isEmpty(conditionInfo.getParam())) {
					info.addMsg(String.format(getI18N("请配置特殊名单第%s个条件的参数", "RuleValidateUtil_roster_condition_1"), conditionInfo.getIndex() + 1));
				}
				// 检查值是否存在
				if (StringUtils.isEmpty(trim(conditionInfo.getValue()))){
					info.addMsg(String.format(getI18N("请配置特殊名单第%s个条件的值", "RuleValidateUtil_roster_condition_2"), conditionInfo.getIndex() + 1));
				}
			}
		}
		return info;
	}


	/**
	 * 验证规则结果集是否合法
	 *
	 * @param resultJson 结果集JSON字符串
	 * @return 验证结果信息
	 */
	public static RuleValidateInfo validRuleResult(String resultJson) {
		// The three wrappers differ only in the key, which sets the wording of every message
		// validResult adds.
		return validResult(resultJson, RULE_RESULT);
	}

	/**
	 * 验证默认结果集是否合法
	 *
	 * @param resultJson 结果集JSON字符串
	 * @return 验证结果信息
	 */
	public static RuleValidateInfo validDefaultResult(String resultJson) {
		return validResult(resultJson, DEFAULT_RESULT);
	}

	/**
	 * 验证特殊名单结果集是否合法
	 *
	 * @param resultJson 结果集JSON字符串
	 * @return 验证结果信息
	 */
	public static RuleValidateInfo validRosterResult(String resultJson) {
		return validResult(resultJson, ROSTER_RESULT);
	}


	/**
	 * 验证输入的设定规则结果是否有效
	 *
	 * @param resultJson 输入的规则结果JSON
	 * @param key        键值
	 * @return 返回结果校验信息
	 */
	public static RuleValidateInfo validResult(String resultJson, String key) {
		RuleValidateInfo info = new RuleValidateInfo();

		if (StringUtils.isEmpty(resultJson)) {
			// Blank JSON yields only the "configure results" message for this key.
			info.addMsg(getResultMsg(key));
		} else {
			RuleResultInfo ruleResultInfo = SerializationUtils.fromJsonString(resultJson, RuleResultInfo.class);
			List<ResultInfo> resultList = ruleResultInfo.getResultList();

			// An empty list adds the same message; the loop below then runs zero times.
			if (resultList.isEmpty()) {
				info.addMsg(getResultMsg(key));
			}

			int length = resultList.size();
			// paramList holds the params seen so far, and the later entry of a repeat is the one
			// reported; for params [a, b, a], position 3 is reported. A blank param is stored too,
			// so a second blank entry is reported both as missing and as repeated.
			List<String> paramList = Lists.newArrayListWithCapacity(length);

			for (int i = 0; i < length; i++) {
				ResultInfo resultInfo = resultList.get(i);
				String param = resultInfo.getParam();
				if (StringUtils.isEmpty(param)) {
					info.addMsg(String.format(getResultParamMsg(key), i + 1));
				}
				if (paramList.contains(param)) {
					info.addMsg(String.format(getResultParamRepeatMsg(key), i + 1));
				} else {
					paramList.add(param);
				}

				// A blank value is reported; otherwise the value is number-checked only when
				// valueType is "2" and paramType is the NUMBER enum value.
				String value = trim(resultInfo.getValue());
				if (StringUtils.isEmpty(value)) {
					info.addMsg(String.format(getResultValueMsg(key), i + 1));
				} else if ("2".equals(resultInfo.getValueType())) {
					boolean isNumber = ParamTypeEnum.NUMBER.getValue().equals(resultInfo.getParamType());
					if (isNumber) {
						// The title is null because the result-key number messages use only the
						// index.
						validNumber(info, value, key, i + 1, null);
					}
				}
			}
		}

		return info;
	}




	/**
	 * 验证目标设置是否合法
	 *
	 * @param conditionJson 条件JSON
	 * @param returnType    条件返回类型
	 * @param resultJson    结果JSON
	 * @param elseJson      否则JSON
	 * @return 返回验证信息
	 */
	public static RuleValidateInfo validTarget(String conditionJson, String returnType, String resultJson, String elseJson) {
		// Messages come in the order condition, result, else, and each part is checked even if an
		// earlier one failed.
		RuleValidateInfo info = validCondition(conditionJson);
		info.addMsgs(validTargetResult(returnType, resultJson).getMsgList());
		info.addMsgs(validTargetElse(returnType, elseJson).getMsgList());
		return info;
	}



	/**
	 * 验证目标结果
	 *
	 * @param resultJson 结果的JSON
	 * @return 验证结果信息
	 */
	public static RuleValidateInfo validTargetResult(String returnType, String resultJson) {
		RuleValidateInfo info = new RuleValidateInfo();

		// The whole resultJson string, trimmed, is treated as the value itself; nothing is parsed
		// here.
		String value = trim(resultJson);
		if (StringUtils.isEmpty(value)) {
			info.addMsg(getI18N("请配置结果部分", "RuleValidateUtil_target_result_0"));
		} else {
			/*
			*  返回值是数值
			* */
			boolean isNumber =  ParamTypeEnum.NUMBER.getValue().equals(returnType);
			if (isNumber) {
				// Index 0 and a null title are passed because the TARGET_RESULT number messages
				// have no placeholders.
				validNumber(info, value, TARGET_RESULT, 0, null);
			}
		}
		return info;
	}


	/**
	 * 验证目标否则
	 *
	 * @param elseJson 否则的JSON
	 * @return 验证结果信息
	 */
	public static RuleValidateInfo validTargetElse(String returnType, String elseJson) {
		RuleValidateInfo info = new RuleValidateInfo();

		// Same steps as validTargetResult, with the TARGET_ELSE wording.
		String value = trim(elseJson);
		if (StringUtils.isEmpty(value)) {
			info.addMsg(getI18N("请配置否则部分", "RuleValidateUtil_target_else_0"));
		} else {
			/*
			 *  返回值是数值
			 * */
			boolean isNumber = ParamTypeEnum.NUMBER.getValue().equals(returnType);
			if (isNumber) {
				validNumber(info, value, TARGET_ELSE, 0, null);
			}
		}
		return info;
	}



	/**
	 * 验证条件
	 *
	 * @param conditionJson 条件JSON对象字符串
	 * @return 返回验证结果信息
	 */
	public static RuleValidateInfo validCondition(String conditionJson) {
		// The one-argument form always reports an empty condition set.
		return validCondition(conditionJson, false);
	}

	/**
	 * 验证条件
	 *
	 * @param conditionJson 条件JSON对象字符串
	 * @param ignoreEmpty   是否忽略空校验
	 * @return 返回验证结果信息
	 */
	public static RuleValidateInfo validCondition(String conditionJson, boolean ignoreEmpty) {
		RuleValidateInfo info = new RuleValidateInfo();
		// Empty means blank JSON or a parsed condition list with no entries; in that case the
		// expression is not checked, and with ignoreEmpty the returned info holds no messages.
		// Otherwise the JSON is parsed again just below.
		if (isDecisionSetConditionEmpty(conditionJson)) {
			// ignoreEmpty为忽略空校验，不报错
			if (!ignoreEmpty) {
				info.addMsg(getI18N("请配置条件部分", "RuleValidateUtil_condition_0"));
			}
			return info;
		}

		RuleConditionInfo ruleConditionInfo = SerializationUtils.fromJsonString(conditionJson, RuleConditionInfo.class);
		List<ConditionInfo> conditionList = ruleConditionInfo.getConditionList();

		// Checks on each condition are independent, so one condition can raise param, operator,
		// value-type and value messages together, each naming the condition.
		for (ConditionInfo conditionInfo : conditionList) {
			// 判断参数是否配置
			if (StringUtils.isEmpty(conditionInfo.getParam())) {
				info.addMsg(String.format(getI18N("请配置条件%s的参数", "RuleValidateUtil_condition_1"), conditionInfo.getName()));
			}

			// 再判断比较符是否配置
			String operators = conditionInfo.getOperators();
			// A blank operator still leads into the value checks below, because isNeedValue
			// returns true for empty input.
			if (StringUtils.isEmpty(operators)) {
				info.addMsg(String.format(getI18N("请配置条件%s的比较符", "RuleValidateUtil_condition_2"), conditionInfo.getName()));
			}

			// 如果比较符号为需要值的，则继续判断是否配置
			if (isNeedValue(operators)) {
				// 如果值类型未配置
				if (StringUtils.isEmpty(conditionInfo.getValueType()) || "0".equals(conditionInfo.getValueType())) {
					// A valueType that is empty or "0" is reported as not configured.
					info.addMsg(String.format(getI18N("请配置条件%s的值类型", "RuleValidateUtil_condition_3"), conditionInfo.getName()));
				}

				// 值判断是否为空
				String value = trim(conditionInfo.getValue());
				// A value is number-checked only when it is non-blank, valueType is "2" and
				// paramType is the NUMBER enum value.
				if (StringUtils.isEmpty(value)) {
					info.addMsg(String.format(getI18N("请配置条件%s的值", "RuleValidateUtil_condition_4"), conditionInfo.getName()));
				} else {
					// 值为固定才判断类型
					if ("2".equals(conditionInfo.getValueType())) {
						boolean isNumber = ParamTypeEnum.NUMBER.getValue().equals(conditionInfo.getParamType());
						if (isNumber) {
							validNumber(info, value, RULE_CONDITION, 0, conditionInfo.getName());
						}
					}
				}
			}
		}
		//验证判定条件逻辑表达式
		validExpression(ruleConditionInfo, info);
		// The expression messages from validExpression come after all per-condition messages.
		return info;
	}

	/**
	 * 验证测试条件
	 * @param conditionJson 测试配置条件
	 * @return 返回验证结果信息
	 */
	public static RuleValidateInfo validRuleTestCondition(String conditionJson) {
		RuleValidateInfo info = new RuleValidateInfo();
		// The input is a JSON array of maps; only entries whose type equals the NUMBER value and
		// whose value is non-null and non-empty as text are checked, with their 1-based position
		// and an empty title.
		List<Map<String, Object>> paramList = SerializationUtils.fromJsonStringToList(conditionJson, Map.class);
		for (int i = 0; i < paramList.size(); i++) {
			Map<String, Object> map = paramList.get(i);
			if (ParamTypeEnum.NUMBER.getValue().equals(map.get("type")) && null != map.get("value") && StringUtils.isNotEmpty(map.get("value").toString())) {
				validNumber(info, map.get("value").toString(), RULE_TEST, i+1, "");
			}
		}
		return info;
	}


	/**
	 * 校验规则表达式是否合法
	 * @param ruleConditionInfo 规则条件信息对象
	 * @param info 规则验证信息对象
	 */
	protected static void validExpression(RuleConditionInfo ruleConditionInfo, RuleValidateInfo info) {
		// The names from conditionExpressList form the set that each T-token in the expression
		// must belong to.
		List<ConditionExpressInfo> expressList = ruleConditionInfo.getConditionExpressList();

		// 获取所有条件的名称
		Set<String> expressNameList = expressList.stream().map(ConditionExpressInfo::getName).collect(Collectors.toSet());
		// 获取表达式字符串
		String expressStr = ruleConditionInfo.getConditionExpressStr();
		// 去掉空格后须为由and/or连接、可带括号的条件编号
		String pattern = "^\\(*T[0-9]+\\)*((and|or)\\(*T[0-9]+\\)*)*$";
		// First pass: the string with spaces removed must be T-names joined by and/or, each with
		// optional brackets around it. For example, "(T01 and T02) or T03" becomes
		// "(T01andT02)orT03" and matches. The regex does not count brackets, which is why the
		// balance check follows.
		String p = expressStr.replaceAll(" ", "");
		if (!Pattern.matches(pattern, p)) {
			info.addMsg(getI18N("条件逻辑表达式配置错误", "RuleValidateUtil_condition_7"));
		}
		// 按空格分割表达式字符串
		String[] str = expressStr.split(" ");
		// Second pass splits on single spaces, so brackets and names must be separate tokens:
		// "(T01" is neither "(" nor a name, so it is reported as an invalid character even though
		// the first pass accepted it. Double spaces give empty tokens, which are skipped.
		int leftBracket = 0;
		int rightBracket = 0;
		for (String s : str) {
			// 字符串为空则跳过
			if (StringUtils.isEmpty(s)) {
				continue;
			}

			// 如果字符串为("and"或"or")，则跳过
			if ("and".equals(s) || "or".equals(s)) {
				continue;
			}

			// 如果字符串为"("，则左括号数量加1
			if ("(".equals(s)) {
				leftBracket++;
			}
			// 如果字符串为")"，则右括号数量加1
			else if (")".equals(s)) {
				// Only standalone bracket tokens are counted, and only the totals are compared; ")
				// T01 (" balances here but is rejected by the first regex.
				rightBracket++;
			}
			// 如果是条件,如T01，则判断是否包含在expressNameList中
			else if (Pattern.matches("^T\\d{2,}$", s)) {
				// A name token needs T plus at least two digits, so "T1" passes the first regex
				// but ends in the invalid-character branch; a name in the right form must also
				// appear in the expression list.
				if (!expressNameList.contains(s)) {
					// 如果不在，则报错
					info.addMsg(String.format(getI18N("获取条件%s失败，请删除后重新配置", "RuleValidateUtil_condition_8"), s));
				}
			}
			// 如果字符串不是("and"、"or"、"("、")"或带有"T"前缀的条件，则报错
			else {
				info.addMsg(String.format(getI18N("条件逻辑表达式中存在无效字符%s", "RuleValidateUtil_condition_9"), s));
			}
		}
		// 如果左括号数量与右括号数量不相等
		if (leftBracket != rightBracket) {
			// 则报错
			info.addMsg(getI18N("条件逻辑表达式的括号个数不匹配", "RuleValidateUtil_condition_10"));
		}
	}


	/**
	 * 通过ResManager.loadKDString获取对应的本地化字符串。
	 *
	 * @param description 本地化字符串的描述
	 * @param resourceID  本地化字符串的资源ID
	 * @return 本地化字符串
	 */
	protected static String getI18N(String description, String resourceID) {
		// All messages are loaded from the "bos-ext-hr" resource group by resource ID, with the
		// Chinese text passed as the description.
		return ResManager.loadKDString(description, resourceID, "bos-ext-hr");
	}


	/**
	 * 判断传入的字符串是否为数字
	 * @param str 传入的字符串
	 * @return 如果是数字则返回true，否则返回false
	 */
	public static boolean isNumeric(String str) {
		try {
			// BigDecimal accepts forms such as "+1", "1.50" and "1E3"; any exception, including
			// the one thrown for null, makes this return false.
			BigDecimal ignore = new BigDecimal(str);
			return true;
		}
		catch (Exception e) {
			// 捕获异常，说明不是数字
			return false;
		}
	}

	/**
	 * 验证数字参数是否合法
	 * @param info    验证信息对象
	 * @param number  需要验证的数字字符串
	 * @param key     数字字符串的标识
	 * @param index   数字字符串的位置
	 * @param title   数字字符串的标题
	 */
	protected static void validNumber(RuleValidateInfo info, String number, String key, int index, String title) {
		// A non-numeric value gets only the type message; a numeric value can get both the
		// decimal-places message and the range message.
		String numberTypeMsg = getNumberTypeMsg(key, index, title);

		if (!isNumeric(number)) {
			info.addMsg(numberTypeMsg);
		} else {
			String numberDecimalPlacesMsg = getNumberDecimalPlacesMsg(key, index, title);
			// 小数位数最多10位
			if (number.contains(".") && number.length() - number.indexOf('.') > 11) {
				info.addMsg(numberDecimalPlacesMsg);
			}

			// 取值须在long范围内
			String numberScopeMsg = getNumberScopeMsg(key, index, title);
			BigDecimal num = new BigDecimal(number);
			// Both comparisons include equality, so Long.MIN_VALUE and Long.MAX_VALUE themselves
			// are reported, as is anything beyond them.
			if (num.compareTo(new BigDecimal(Long.MIN_VALUE)) <= 0 ||
					num.compareTo(new BigDecimal(Long.MAX_VALUE)) >= 0) {
				info.addMsg(numberScopeMsg);
			}
		}
	}
	/**
	 * The key picks the wording, and an unknown key gets generic text. Decision-table texts use
	 * both index and title, result and test texts use only index, RULE_CONDITION uses only title,
	 * and the target texts use neither.
	 */
	private static String getNumberTypeMsg(String key, int index, String title) {
		switch (key) {
			case DECISION_TABLE_CONDITION:
				return String.format(getI18N("第%1$s个规则条件(%2$s)的值必须是数字", "RuleValidateUtil_decisionTable_bodyCondition_1"), index, title);
			case DECISION_TABLE_RESULT:
				return String.format(getI18N("第%1$s个规则结果(%2$s)的值必须是数字", "RuleValidateUtil_decisionTable_bodyResult_1"), index, title);
			case ROSTER_RESULT:
				return String.format(getI18N("第%s条特殊名单结果的值必须是数字", "RuleValidateUtil_rosterResult_4"), index);
			case RULE_RESULT:
				return String.format(getI18N("第%s条规则结果的值必须是数字", "RuleValidateUtil_ruleResult_4"), index);
			case DEFAULT_RESULT:
				return String.format(getI18N("第%s条默认结果的值必须是数字", "RuleValidateUtil_defaultResult_4"), index);
			case TARGET_RESULT:
				return getI18N("结果的值必须是数字", "RuleValidateUtil_target_result_1");
			case TARGET_ELSE:
				return getI18N("否则的值必须是数字", "RuleValidateUtil_target_else_1");
			case RULE_CONDITION:
				return String.format(getI18N("条件%s的值必须是数字", "RuleValidateUtil_condition_5"), title);
			case RULE_TEST:
				return String.format(getI18N("第%s个规则条件的值必须是数字", "RuleValidateUtil_ruleTest_1"), index);
			default:
				return getI18N("值必须是数字", "RuleValidateUtil_number_0");
		}
	}
	private static String getNumberDecimalPlacesMsg(String key, int index, String title) {
		switch (key) {
			case DECISION_TABLE_CONDITION:
				return String.format(getI18N("第%1$s个规则条件(%2$s)的值的小数位数最多10位", "RuleValidateUtil_decisionTable_bodyCondition_2"), index, title);
			case DECISION_TABLE_RESULT:
				return String.format(getI18N("第%1$s个规则结果(%2$s)的值的小数位数最多10位", "RuleValidateUtil_decisionTable_bodyResult_2"), index, title);
			case ROSTER_RESULT:
				return String.format(getI18N("第%s条特殊名单结果的值的小数位数最多10位", "RuleValidateUtil_rosterResult_5"), index);
			case RULE_RESULT:
				return String.format(getI18N("第%s条规则结果的值的小数位数最多10位", "RuleValidateUtil_ruleResult_5"), index);
			case DEFAULT_RESULT:
				return String.format(getI18N("第%s条默认结果的值的小数位数最多10位", "RuleValidateUtil_defaultResult_5"), index);
			case TARGET_RESULT:
				return getI18N("结果的值的小数位数最多10位", "RuleValidateUtil_target_result_2");
			case TARGET_ELSE:
				return getI18N("否则的值的小数位数最多10位", "RuleValidateUtil_target_else_2");
			case RULE_CONDITION:
				return String.format(getI18N("条件%s的值的小数位数最多10位", "RuleValidateUtil_condition_6"), title);
			case RULE_TEST:
				return String.format(getI18N("第%s个规则条件的值的小数位数最多10位", "RuleValidateUtil_ruleTest_3"), index);
			default:
				return getI18N("值的小数位数最多10位", "RuleValidateUtil_decimalPlaces_0");
		}
	}
	private static String getNumberScopeMsg(String key, int index, String title) {
		switch (key) {
			case DECISION_TABLE_CONDITION:
				return String.format(getI18N("第%1$s个规则条件(%2$s)的值范围必须位于-9223372036854775808 ~ 9223372036854775807之间", "RuleValidateUtil_decisionTable_bodyCondition_3"), index, title);
			case DECISION_TABLE_RESULT:
				return String.format(getI18N("第%1$s个规则结果(%2$s)的值范围必须位于-9223372036854775808 ~ 9223372036854775807之间", "RuleValidateUtil_decisionTable_bodyResult_3"), index, title);
			case ROSTER_RESULT:
				return String.format(getI18N("第%s条特殊名单结果的值范围必须位于-9223372036854775808 ~ 9223372036854775807之间", "RuleValidateUtil_rosterResult_6"), index);
			case RULE_RESULT:
				return String.format(getI18N("第%s条规则结果的值范围必须位于-9223372036854775808 ~ 9223372036854775807之间", "RuleValidateUtil_ruleResult_6"), index);
			case DEFAULT_RESULT:
				return String.format(getI18N("第%s条默认结果的值范围必须位于-9223372036854775808 ~ 9223372036854775807之间", "RuleValidateUtil_defaultResult_6"), index);
			case TARGET_RESULT:
				return getI18N("结果的值范围必须位于-9223372036854775808 ~ 9223372036854775807之间", "RuleValidateUtil_target_result_3");
			case TARGET_ELSE:
				return getI18N("否则的值范围必须位于-9223372036854775808 ~ 9223372036854775807之间", "RuleValidateUtil_target_else_3");
			case RULE_CONDITION:
				return String.format(getI18N("条件%s的值范围必须位于-9223372036854775808 ~ 9223372036854775807之间", "RuleValidateUtil_condition_11"), title);
			case RULE_TEST:
				return String.format(getI18N("第%s个规则条件的值范围必须位于-9223372036854775808 ~ 9223372036854775807之间", "RuleValidateUtil_ruleTest_2"), index);
			default:
				return getI18N("值范围必须位于-9223372036854775808 ~ 9223372036854775807之间", "RuleValidateUtil_numberScope_0");
		}
	}

	/**
	 * Only the three result keys have their own texts here; any other key passed to validResult
	 * gets the generic wording.
	 */
	private static String getResultMsg(String key) {
		switch (key) {
			case RULE_RESULT:
				return getI18N("请配置规则结果", "RuleValidateUtil_ruleResult_0");
			case DEFAULT_RESULT:
				return getI18N("请配置默认结果", "RuleValidateUtil_defaultResult_0");
			case ROSTER_RESULT:
				return getI18N("请配置特殊名单结果", "RuleValidateUtil_rosterResult_0");
			default:
				return getI18N("请配置结果", "RuleValidateUtil_result_0");
		}
	}

	private static String getResultParamMsg(String key) {
		switch (key) {
			case RULE_RESULT:
				return getI18N("请配置第%s条规则结果的参数", "RuleValidateUtil_ruleResult_1");
			case DEFAULT_RESULT:
				return getI18N("请配置第%s条默认结果的参数", "RuleValidateUtil_defaultResult_1");
			case ROSTER_RESULT:
				return getI18N("请配置第%s条特殊名单结果的参数", "RuleValidateUtil_rosterResult_1");
			default:
				return getI18N("请配置第%s条结果的参数", "RuleValidateUtil_result_1");
		}
	}

	/**
	 * validResult fills the %s in these templates with the 1-based list position.
	 */
	private static String getResultParamRepeatMsg(String key) {
		switch (key) {
			case RULE_RESULT:
				return getI18N("第%s条规则结果的参数重复", "RuleValidateUtil_ruleResult_2");
			case DEFAULT_RESULT:
				return getI18N("第%s条默认结果的参数重复", "RuleValidateUtil_defaultResult_2");
			case ROSTER_RESULT:
				return getI18N("第%s条特殊名单结果的参数重复", "RuleValidateUtil_rosterResult_2");
			default:
				return getI18N("第%s条结果的参数重复", "RuleValidateUtil_result_2");
		}
	}

	private static String getResultValueMsg(String key) {
		switch (key) {
			case RULE_RESULT:
				return getI18N("请配置第%s条规则结果的值", "RuleValidateUtil_ruleResult_3");
			case DEFAULT_RESULT:
				return getI18N("请配置第%s条默认结果的值", "RuleValidateUtil_defaultResult_3");
			case ROSTER_RESULT:
				return getI18N("请配置第%s条特殊名单结果的值", "RuleValidateUtil_rosterResult_3");
			default:
				return getI18N("请配置第%s条结果的值", "RuleValidateUtil_result_3");
		}
	}


	/**
	 * 判断字符串是否不是空字符串，并且去除字符串前后的空格
	 * @param str 被判断的字符串
	 * @return 去除空格后的字符串，如果字符串为空，则返回原字符串
	 */
	protected static String trim(String str) {
		// Null and empty strings come back unchanged, so callers still test the result with
		// StringUtils.isEmpty.
		return StringUtils.isNotEmpty(str) ? str.trim() : str;
	}


	/**
	 * 判断给定的字符串是否需要值
	 *
	 * @param opt 待判断的字符串
	 * @return 返回一个布尔值，true表示字符串需要值，false表示字符串不需要值
	 */
	public static boolean isNeedValue(String opt) {
		// 遍历正则表达式数组
		for (String pattern : patterns) {
			// 如果字符串非空并且匹配正则表达式，则返回false
			if (StringUtils.isNotEmpty(opt) && Pattern.matches(pattern, opt)) {
				// A null or empty operator never matches, so it counts as needing a value;
				// "is_null", "is_not_null" and any operator of two or more characters ending in d,
				// w, m, q or y need none.
				return false;
			}
		}
		// 否则返回true
		return true;
	}


	/**
	 * 判定集条件是否为空
	 *
	 * @return 如果条件为空则返回true，否则返回false
	 */
	public static boolean isDecisionSetConditionEmpty(String condition){
		// Blank input counts as empty without parsing; otherwise only the size of the parsed
		// condition list decides, and the expression fields are ignored.
		if (StringUtils.isEmpty(condition)){
			return true;
		}
		//看是否存在条件
		RuleConditionInfo ruleConditionInfo = SerializationUtils.fromJsonString(condition, RuleConditionInfo.class);
		return ruleConditionInfo.getConditionList().isEmpty();
	}



}
