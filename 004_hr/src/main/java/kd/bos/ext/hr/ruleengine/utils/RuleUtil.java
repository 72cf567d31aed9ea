/*
 * Refreshes the display text stored inside serialized rule JSON. Each public method parses a JSON
 * string into a condition, result or roster info object and walks its entries. For each entry it
 * queries the current names of the ids it holds, joins them with commas and sets them as the
 * entry's display value. It then serializes the whole object back to JSON. If any step throws, the
 * exception is logged and the input string is returned unchanged, so the caller always gets a
 * string. Apart from the static logger, no state is shared.
 */
package kd.bos.ext.hr.ruleengine.utils;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.ext.hr.ruleengine.enums.ParamTypeEnum;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.ResultInfo;
import kd.bos.ext.hr.ruleengine.infos.RosterInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleResultInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleRosterConditionInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class RuleUtil {

	private static Log LOGGER = LogFactory.getLog(RuleUtil.class);

	/**
	 * Finds the entity that holds the records a field refers to: for org, base data and
	 * multi-base-data properties it returns the referenced base entity id. For any other property,
	 * or when the field is not found, it returns the given entity number.
	 */
	private static String getEntityNumber(String entityNumber, String field) {
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
		DynamicProperty prop = (DynamicProperty) mainEntityType.getAllFields().get(field);
		if (prop instanceof OrgProp) {
			// 获取基础资料的ID
			OrgProp orgProp = (OrgProp) prop;
			orgProp.getOrgViewScheme();
			return orgProp.getBaseEntityId();
		} else if (prop instanceof BasedataProp) {
			return ((BasedataProp) prop).getBaseEntityId();
		} else if (prop instanceof MulBasedataProp) {
			return ((MulBasedataProp) prop).getBaseEntityId();
		}
		return entityNumber;
	}

	/**
	 * 根据值 获取最新显示值
	 */
	public static String getNewestConditionValue(String value) {

		// Null or empty input is returned as is, without parsing.
		if (StringUtils.isEmpty(value)) {
			return value;
		}
		
		// Failures in parsing, metadata lookup, number conversion or querying all end in the catch
		// below, which discards partial updates and returns the original value.
		try {
			RuleConditionInfo info = SerializationUtils.fromJsonString(value, RuleConditionInfo.class);

			List<ConditionInfo> conditionInfoList = info.getConditionList();

			if (null != conditionInfoList && conditionInfoList.size() > 0) {

				for (ConditionInfo conditionInfo : conditionInfoList) {

					// 如果不是基础资料,直接跳过
					boolean isDynamicObject = ParamTypeEnum.DYNAMICOBJECT.getValue().equals(conditionInfo.getParamType());
					boolean isBasedata = ParamTypeEnum.BASEDATA.getValue().equals(conditionInfo.getParamType());
					boolean isValue = "2".equals(conditionInfo.getValueType());
					boolean isTarget = "3".equals(conditionInfo.getValueType());

					String conditionValue = conditionInfo.getValue();

					// Only entries with value type "2" and a dynamic-object or base-data
					// parameter, or value type "3", are refreshed. Every other entry keeps its
					// stored display value.
					if ((isDynamicObject || isBasedata) && isValue) {
						String objectId = conditionInfo.getObjectId();
						String[] ids = null;
						// The object id takes precedence over the value as the source of ids. For
						// example, an object id of "10,20" yields ids 10 and 20 whatever the value
						// holds.
						if (StringUtils.isNotEmpty(objectId)) {
							ids = objectId.split(",");
						} else if (StringUtils.isNotEmpty(conditionValue)) {
							ids = conditionValue.split(",");
						}

						if (null == ids || ids.length == 0)
							continue;

						String entityNumber = conditionInfo.getParam();

						// The parameter is a dot-separated path, and its segment count decides how
						// the entity is found. For example, "a.b.c" has three segments and
						// resolves to entity "b".
						String[] entitys = entityNumber.split("\\.");

						// An explicit base data number overrides any path-based resolution.
						if (StringUtils.isNotEmpty(conditionInfo.getBaseDataNumber())) {
							entityNumber = conditionInfo.getBaseDataNumber();
						} else if (entitys.length == 6) {
							// With six segments, the field at index 4 is resolved within the
							// entity at index 3.
							entityNumber = getEntityNumber(entitys[3], entitys[4]);
						} else if (entitys.length == 5) {
							// With five segments, the field at index 2 of the entity at index 1
							// gives a base entity, and the field at index 3 is resolved inside it.
							// If that field is not base data, the full parameter string is looked
							// up instead.
							MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entitys[1]);
							DynamicProperty prop = (DynamicProperty) mainEntityType.getAllFields().get(entitys[2]);
							if (prop instanceof BasedataProp) {
								entityNumber = ((BasedataProp) prop).getBaseEntityId();
							} else if (prop instanceof MulBasedataProp) {
								entityNumber = ((MulBasedataProp) prop).getBaseEntityId();
							}
							entityNumber = getEntityNumber(entityNumber, entitys[3]);
						} else if (entitys.length == 4) {
							MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entitys[1]);
							// With four segments, the field at index 2 must be single base data.
							// Otherwise the cast throws and the catch returns the input unchanged.
							BasedataProp prop = (BasedataProp) mainEntityType.getAllFields().get(entitys[2]);
							entityNumber = prop.getBaseEntityId();
						} else if (entitys.length == 3) {
							entityNumber = entitys[1];
						} else {
							// One, two, or more than six segments fall back to the first segment.
							entityNumber = entitys[0];
						}
						// The resolved entity must be a base-data entity type, or the cast fails
						// into the catch.
						BasedataEntityType mainEntityType = (BasedataEntityType) MetadataServiceHelper
								.getDataEntityType(entityNumber);
						QFilter filter;
						// The ids are strings, so a Long primary key needs them parsed. A
						// non-numeric id throws NumberFormatException, which is caught.
						boolean longId = mainEntityType.getPrimaryKey() instanceof LongProp;
						if (longId) {
							List<Long> longIds = Arrays.stream(ids).map(Long::parseLong).collect(Collectors.toList());
							filter = new QFilter("id", "in", longIds);
						} else {
							filter = new QFilter("id", "in", ids);
						}

						String name = mainEntityType.getNameProperty();
						DynamicObjectCollection colls = QueryServiceHelper.query(entityNumber, "id," + name,
								new QFilter[] { filter });
						// When no record matches, the entry's display value, value, object id and
						// object number are all cleared, so the entry no longer refers to
						// anything.
						if (null == colls || colls.isEmpty()) {
							conditionInfo.setDisplayValue("");
							conditionInfo.setValue("");
							conditionInfo.setObjectId("");
							conditionInfo.setObjectNumber("");
							continue;
						}

						// Names follow the order of the ids, not the order of the query result.
						// Ids without a row add nothing, and a repeated id adds its name twice.
						// For example, ids "3,1" give the name of 3, then the name of 1.
						List<String> displayName = new ArrayList<>(ids.length);

						for (String id : ids) {
							for (DynamicObject dy : colls) {
								if (longId) {
									if (Long.parseLong(id) == dy.getLong("id")) {
										displayName.add(dy.getString(name));
									}
								} else {
									if (id.equals(dy.getString("id"))) {
										displayName.add(dy.getString(name));
									}
								}
							}
						}

						String displayValue = Joiner.on(",").join(displayName);
						// The empty text is still stored; the empty result is only logged at warn
						// level.
						if (StringUtils.isEmpty(displayValue)) {
							LOGGER.warn("displayValue is empty! {}", conditionInfo.toString());
						}
						conditionInfo.setDisplayValue(displayValue);
					} else if (isTarget) {
						// 如果是详情页面宾语 返回值查询数据
						String[] ids = conditionValue.split(",");
						// Each target id is the number after its last underscore. For example,
						// "t_42" gives 42, and "42" has no underscore, so it also gives 42. An
						// empty value splits into one empty string, which fails to parse.
						List<Long> targetIds = Arrays.stream(ids).map((id) -> {
							return Long.parseLong(id.substring(id.lastIndexOf("_") + 1));
						}).collect(Collectors.toList());
						// Names are joined in query order, and ids with no matching row are
						// dropped silently.
						DynamicObjectCollection colls = QueryServiceHelper.query("brm_target", "name",
								new QFilter[] { new QFilter("id", "in", targetIds) });
						String displayValue = Joiner.on(",").join(
								colls.stream().map((dy) -> dy.getString("name")).collect(Collectors.toList()));
						conditionInfo.setDisplayValue(displayValue);
					}
				}
			}
			return SerializationUtils.toJsonString(info);
		}catch (Exception exception) {
			LOGGER.error("parse error!", exception);
			return value;
		}

	}

	/**
	 * 根据值 获取最新显示值
	 */
	public static String getNewestResultValue(String value) {

		// Unlike the condition variant, there is no early return for empty input; any failure
		// reaches the catch and returns the value unchanged.
		try {
			RuleResultInfo info = SerializationUtils.fromJsonString(value, RuleResultInfo.class);

			List<ResultInfo> conditionInfoList = info.getResultList();

			if (null != conditionInfoList && conditionInfoList.size() > 0) {

				for (ResultInfo conditionInfo : conditionInfoList) {

					// 如果不是基础资料,直接跳过
					boolean isDynamicObject = ParamTypeEnum.DYNAMICOBJECT.getValue().equals(conditionInfo.getParamType());
					boolean isBasedata = ParamTypeEnum.BASEDATA.getValue().equals(conditionInfo.getParamType());
					boolean isValue = "2".equals(conditionInfo.getValueType());
					boolean isTarget = "3".equals(conditionInfo.getValueType());

					String conditionValue = conditionInfo.getValue();

					if ((isDynamicObject || isBasedata) && isValue) {
						// Only the value supplies ids here, and an empty value leaves the entry
						// untouched.
						if (StringUtils.isEmpty(conditionValue)) {
							continue;
						}
						String[] ids = conditionValue.split(",");
						String entityNumber = conditionInfo.getParam();
						String[] entitys = entityNumber.split("\\.");
						// Only four-segment, three-segment and other paths are handled. No base
						// data number override or five- and six-segment resolution applies to
						// results.
						if (entitys.length == 4) {
							MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entitys[1]);
							BasedataProp prop = (BasedataProp) mainEntityType.getAllFields().get(entitys[2]);
							entityNumber = prop.getBaseEntityId();
						} else if (entitys.length == 3) {
							entityNumber = entitys[1];
						} else {
							entityNumber = entitys[0];
						}
						BasedataEntityType mainEntityType = (BasedataEntityType) MetadataServiceHelper
								.getDataEntityType(entityNumber);
						QFilter filter;
						if (mainEntityType.getPrimaryKey() instanceof LongProp) {
							List<Long> longIds = Arrays.stream(ids).map(Long::parseLong)
									.collect(Collectors.toList());
							filter = new QFilter("id", "in", longIds);
						} else {
							filter = new QFilter("id", "in", ids);
						}

						String name = mainEntityType.getNameProperty();
						// Names are joined in query order. When nothing matches, the display value
						// becomes an empty string and the other fields are kept.
						DynamicObjectCollection colls = QueryServiceHelper.query(entityNumber, name,
								new QFilter[] { filter });
						String displayValue = Joiner.on(",").join(
								colls.stream().map((dy) -> dy.getString(name)).collect(Collectors.toList()));
						conditionInfo.setDisplayValue(displayValue);
					} else if (isTarget) {
						// 如果是详情页面宾语 返回值查询数据
						String[] ids = conditionValue.split(",");
						// Target ids are parsed the same way as for conditions, from the text
						// after the last underscore.
						List<Long> targetIds = Arrays.stream(ids).map((id) -> {
							return Long.parseLong(id.substring(id.lastIndexOf("_") + 1));
						}).collect(Collectors.toList());
						DynamicObjectCollection colls = QueryServiceHelper.query("brm_target", "name",
								new QFilter[] { new QFilter("id", "in", targetIds) });
						String displayValue = Joiner.on(",").join(
								colls.stream().map((dy) -> dy.getString("name")).collect(Collectors.toList()));
						conditionInfo.setDisplayValue(displayValue);
					}
				}
			}
			return SerializationUtils.toJsonString(info);
		}catch (Exception exception) {
			LOGGER.error("parse error!", exception);
			return value;
		}

	}

	/**
	 * 根据值 获取最新显示值
	 */
	public static String getNewestRosterConditionValue(String value) {
		try {

			RuleRosterConditionInfo info = SerializationUtils.fromJsonString(value, RuleRosterConditionInfo.class);

			List<RosterInfo> conditionInfoList = info.getRosterList();

			if (null != conditionInfoList && conditionInfoList.size() > 0) {

				for (RosterInfo conditionInfo : conditionInfoList) {

					// Every roster entry is refreshed, with no type check. Ids are taken after
					// their last underscore, and names come from brm_special_list in query order.
					String[] ids = conditionInfo.getValue().split(",");

					List<Long> targetIds = Arrays.stream(ids).map((id) -> {
						return Long.parseLong(id.substring(id.lastIndexOf("_") + 1));
					}).collect(Collectors.toList());
					DynamicObjectCollection colls = QueryServiceHelper.query("brm_special_list", "name",
							new QFilter[] { new QFilter("id", "in", targetIds) });
					String displayValue = Joiner.on(",").join(
							colls.stream().map((dy) -> dy.getString("name")).collect(Collectors.toList()));
					conditionInfo.setDisplayValue(displayValue);

				}
			}
			// The updated roster info is serialized back, including entries whose display value
			// came out empty.
			return SerializationUtils.toJsonString(info);

		}catch (Exception exception) {
			LOGGER.error("parse error!", exception);
			return value;
		}



	}

}
