/*
 * Loads the enabled change-model record for a bill entity from the plat_changemodel cache and
 * derives what revision and change flows need from it: revisable and loggable fields, validators,
 * field-name mappings, write-back candidates and the entry/operation settings of the change bill.
 * There are three lookups, which differ only by filter: by srcbill alone, by srcbill with change
 * type "A" (used by every revise-side helper), and by xbill with change type "B". Form helpers
 * take an IFormView, restyle and enable fields, and swap the revise and revisesave toolbar items
 * found by getOperationKey in runtime form metadata. Log helpers read the log entity named by the
 * model's xbilllog reference, defaulting to plat_xbilllog. The class holds no fields, and every
 * method loads what it needs on each call.
 */
package kd.bos.ext.scmc.changemodel.helper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.validation.ConditionValidation;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.validate.ConditionValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 变更模型帮助类
 */
public class ChangeHelper {

	/**
	 * 根据xBillId提取变更模型数据（用于xBill）
	 *
	 * @param xBillId
	 * @return DynamicObject
	 */
	public static DynamicObject getChangeModel4XBill(String xBillId) {
		// Matches a model whose xbill equals the given id, whose enable flag is "1" and whose
		// change type is "B"; all three filters are passed together to loadFromCache.
		QFilter qf1 = new QFilter("xbill", "=", xBillId);
		QFilter qf2 = new QFilter("enable", "=", "1");
		QFilter qf3 = new QFilter("changetype", "=", "B");
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("plat_changemodel",
				new QFilter[] { qf1, qf2, qf3 });

		// When several models match, the first value of the returned map is taken; which one that
		// is depends on the map's iteration order, since nothing here sorts the results.
		if ((map != null) && (map.size() > 0)) {
			List<DynamicObject> list = new ArrayList(map.values());
			return list.get(0);
		} else {
			return null;
		}
	}

	/**
	 * 根据源单据标识提取变更模型数据
	 * 
	 * @param entityId
	 * @return changeModel
	 */
	public static DynamicObject getChangeModel(String entityId) {
		// Unlike the other two lookups there is no changetype filter, so an enabled model of
		// either change type may be returned.
		QFilter qf1 = new QFilter("srcbill", "=", entityId);
		QFilter qf2 = new QFilter("enable", "=", "1");
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("plat_changemodel",
				new QFilter[] { qf1, qf2 });

		if ((map != null) && (map.size() > 0)) {
			List<DynamicObject> list = new ArrayList(map.values());
			return list.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Finds the enabled revision model (change type "A") for the source bill, or returns null when
	 * there is none; all revise-side helpers below start from this lookup.
	 */
	public static DynamicObject getChangeModel4Revise(String entityId) {
		QFilter qf1 = new QFilter("srcbill", "=", entityId);
		QFilter qf2 = new QFilter("enable", "=", "1");
		QFilter qf3 = new QFilter("changetype", "=", "A");
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("plat_changemodel",
				new QFilter[] { qf1, qf2, qf3 });

		if ((map != null) && (map.size() > 0)) {
			List<DynamicObject> list = new ArrayList(map.values());
			return list.get(0);
		} else {
			return null;
		}
	}

	/**
	 * 当前的单据有没有可修订权限
	 * 
	 * @param entityId
	 * @param pkId
	 * @return flag 是否可修订
	 */
	public static boolean isBillCanRevise(String entityId, Long pkId) {
		// 单据元数据、单据主键id不为空
		if ((entityId != null) && (pkId != null)) {
			DynamicObject changeModel = getChangeModel4Revise(entityId);
			if (changeModel == null) {
				// 无可运行变更模型，不可修订；
				return false;
			}

			// The run condition is a JSON-serialized FilterCondition; when it is blank the bill is
			// not restricted and the method falls through to true.
			String runcondition = changeModel.getString("areaconditionjson_tag");
			if (StringUtils.isNotBlank(runcondition)) {
				FilterCondition condition = SerializationUtils.fromJsonString(runcondition,
						FilterCondition.class);
				// FilterBuilder compiles the condition against the bill's own entity type;
				// buildFilter must run before getQFilter yields anything.
				FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityId), condition);
				fb.buildFilter();
				QFilter qFilter = fb.getQFilter();
				if (qFilter != null) {
					// The bill's id is ANDed with the condition, so the bill is revisable only
					// when that very row satisfies it; for id 1001 and a condition on status,
					// exists returns true only if bill 1001 currently has that status.
					QFilter pkQFilter = new QFilter("id", "=", pkId);
					pkQFilter.and(qFilter);
					return QueryServiceHelper.exists(entityId, new QFilter[] { pkQFilter });
				}
			}
			// Reached when the condition is blank or builds to no QFilter.
			return true;
		}
		return false;
	}

	/**
	 * 获取可修订字段
	 * 
	 * @param entityId
	 * @return Set<String>
	 */
	public static Set<String> getCanReviseFields(String entityId) {
		DynamicObject changeModel = getChangeModel4Revise(entityId);
		// Returns an empty set rather than null when there is no model, so callers can add the
		// result directly.
		Set<String> fields = new HashSet(8);
		if (changeModel == null) {
			return fields;
		}

		// Each revisefields row names one field key; only rows with a non-blank key and canrevise
		// set to true are kept, and duplicate keys collapse in the set.
		DynamicObjectCollection entrys = changeModel.getDynamicObjectCollection("revisefields");
		if (entrys != null) {
			for (DynamicObject entry : entrys) {
				String field = entry.getString("revisefield");
				Boolean canRevise = entry.getBoolean("canrevise");
				if (StringUtils.isNotBlank(field) && Boolean.TRUE.equals(canRevise)) {
					fields.add(field);
				}
			}
		}
		return fields;
	}

	/**
	 * 获取可记录日志字段
	 * 
	 * @param entityId
	 * @return Set<String>
	 */
	public static Set<String> getCanLogFields(String entityId) {
		DynamicObject changeModel = getChangeModel4Revise(entityId);
		Set<String> fields = new HashSet(8);
		if (changeModel == null) {
			return fields;
		}

		DynamicObjectCollection entrys = changeModel.getDynamicObjectCollection("revisefields");
		if (entrys != null) {
			for (DynamicObject entry : entrys) {
				String field = entry.getString("revisefield");
				// Reads the same rows as getCanReviseFields but checks the canreviselog flag, so a
				// field can be logged without being revisable and the reverse.
				Boolean canRevise = entry.getBoolean("canreviselog");
				if (StringUtils.isNotBlank(field) && Boolean.TRUE.equals(canRevise)) {
					fields.add(field);
				}
			}
		}
		return fields;
	}

	/**
	 * 单据修订时的变更模型校验
	 * 
	 * @param entityId
	 * @param opkey
	 * @return List<AbstractValidator>
	 */
	public static List<AbstractValidator> getReviseValidations(String entityId, String opkey) {
		DynamicObject changemodel = ChangeHelper.getChangeModel4Revise(entityId);
		if (changemodel != null) {
			// validoptype holds the operation keys that trigger validation; contains is a plain
			// substring test on that stored string.
			String validoptype = changemodel.getString("validoptype");
			if (StringUtils.isNotEmpty(validoptype) && validoptype.contains(opkey)) {
				DynamicObjectCollection validcol = changemodel.getDynamicObjectCollection("validentity");
				List<AbstractValidator> validators = new ArrayList<>();
				// Each validentity row carries one JSON-serialized ConditionValidation; rows that
				// are empty or disabled are skipped, and each kept one is wrapped in its own
				// ConditionValidator.
				for (DynamicObject valid : validcol) {
					ConditionValidation validation = ChangeHelper
							.convertStringToValidate(valid.getString("validconditionjson_tag"));
					if (validation != null && validation.getEnabled()) {
						ConditionValidator validator = new ConditionValidator();
						validator.setValidation(validation.createValidate());

						validators.add(validator);
					}
				}
				// May be an empty list when the operation is listed but no enabled validation rows
				// exist.
				return validators;
			}
		}
		// Null, not an empty list, when there is no revision model or the operation key is not
		// listed, so callers must check for null.
		return null;
	}

	/**
	 * 判断变更模型，更新类型是否是保存时机
	 * 
	 * @param entityId
	 * @return
	 */
	public static boolean isNeedSaveValid(String entityId) {
		DynamicObject changemodel = ChangeHelper.getChangeModel4Revise(entityId);
		if (changemodel == null) {
			return false;
		}
		// Only the exact value "save" counts; any other value, or none, gives false.
		String validTime = changemodel.getString("updatetype");
		if ("save".equals(validTime)) {
			return true;
		}
		return false;
	}

	/**
	 * Rebuilds a ConditionValidation from its JSON map with a DcJsonSerializer bound to that one
	 * type, and keeps the raw map so it can fill in text the serializer left empty.
	 */
	private static ConditionValidation convertStringToValidate(String validconditionjson) {
		if (kd.bos.util.StringUtils.isNotEmpty(validconditionjson)) {
			List<IDataEntityType> dTypes = new ArrayList<>();
			dTypes.add(DataEntityType.getDataEntityType(ConditionValidation.class));
			ListDcxmlBinder binder = new ListDcxmlBinder(false, dTypes);
			Map<String, Object> parameter = (Map<String, Object>) SerializationUtils.fromJsonString(validconditionjson,
					Map.class);
			DcJsonSerializer ds = new DcJsonSerializer(binder);
			// Asks the serializer to read full locale values for LocaleString properties.
			ds.setIsLocaleValueFull(true);
			ConditionValidation validation = (ConditionValidation) ds.deserializeFromMap(parameter, null);
			// When the serializer leaves Description or Message null but the JSON held a plain
			// non-blank string, that string is wrapped as a LocaleString so the validation still
			// has text to show.
			if (validation.getDescription() == null && StringUtils.isNotBlank(parameter.get("Description"))
					&& parameter.get("Description") instanceof String) {
				validation.setDescription(new LocaleString((String) parameter.get("Description")));
			}
			if (validation.getMessage() == null && StringUtils.isNotBlank(parameter.get("Message"))
					&& parameter.get("Message") instanceof String) {
				validation.setMessage(new LocaleString((String) parameter.get("Message")));
			}
			return validation;
		}
		return null;
	}

	/**
	 * 获取后台公共参数，并转化成map结构 field与changeModel字段值的映射关系
	 * 
	 * @param entityId
	 * @return Map<String, String>
	 */
	public static Map<String, String> getCusParaMapping(String entityId) {
		// Maps logical change fields (changestatus, version, changer, changedate) to the actual
		// field keys on the bill, plus any other custom parameters the model defines.
		Map<String, String> fieldMapping = new HashMap<>(8);
		DynamicObject changeModel = getChangeModel4Revise(entityId);
		if (changeModel == null) {
			return fieldMapping;
		}

		String customparameter = changeModel.getString("customparameter_tag");
		if (StringUtils.isNotBlank(customparameter)) {
			// customparameter_tag is a JSON array of objects with name and val; each object
			// becomes one entry, and a later duplicate name overwrites an earlier one.
			List<Map<String, String>> customparameters = (List<Map<String, String>>) SerializationUtils
					.fromJsonString(customparameter, List.class);
			if (customparameters.size() > 0) {
				customparameters.forEach(m -> fieldMapping.put(m.get("name"), m.get("val")));
			}
		}

		// Defaults fill only the keys that are missing, so configured values win; for
		// [{"name":"version","val":"billversion"}] version maps to billversion while the other
		// three map to themselves.
		fieldMapping.putIfAbsent("changestatus", "changestatus");
		fieldMapping.putIfAbsent("version", "version");
		fieldMapping.putIfAbsent("changer", "changer");
		fieldMapping.putIfAbsent("changedate", "changedate");

		return fieldMapping;
	}

	/**
	 * 设置单据修订时的界面展示 修订状态：锁：4：状态：可，背景#ffebd2色
	 * 
	 * @param view
	 * @param canReviseFields
	 */
	public static void setReviseDisplay(IFormView view, Set<String> canReviseFields) {
		// 设置锁定
		setReviseDisplay(view, canReviseFields, "4", "#ffebd2");
	}

	/**
	 * 按指定的锁定类型和背景色设置单据修订时的界面展示
	 * 
	 * @param view
	 * @param canReviseFields
	 * @param lockType
	 * @param backColor
	 */
	public static void setReviseDisplay(IFormView view, Set<String> canReviseFields, String lockType, String backColor) {
		// 设置锁定
		MainEntityType dataEntityType = view.getModel().getDataEntityType();

		// 表头
		Map<String, Object> fieldMap = new HashMap<String, Object>();
		// lockType goes under "l" and backColor under item."bc"; both are passed unchanged to
		// updateControlMetadata for every header field.
		fieldMap.put("l", lockType);
		// 设置背景色
		Map<String, Object> itemMap = new HashMap<String, Object>();
		itemMap.put("bc", backColor);

		fieldMap.put("item", itemMap);

		// Fields are split: header fields are updated and enabled one at a time, while entry
		// fields are grouped by the name of their entry so each grid is handled once.
		Map<String, Set<String>> entryFields = new HashMap<>(8);
		for (String field : canReviseFields) {
			// Keys not found on the entity are skipped without error.
			IDataEntityProperty property = dataEntityType.findProperty(field);
			if (property != null) {
				IDataEntityType parent = property.getParent();
				if (parent instanceof EntryType) {
					Set<String> fields = entryFields.computeIfAbsent(parent.getName(), k -> new HashSet(8));
					fields.add(field);
				} else {
					view.updateControlMetadata(field, fieldMap);
					view.setEnable(Boolean.TRUE, field);
				}
			}
		}

		// For each entry, the grid control itself gets the same metadata and is enabled, then each
		// listed column gets the lock type and colour and is enabled with row index -1.
		for (Iterator<Entry<String, Set<String>>> it = entryFields.entrySet().iterator(); it.hasNext();) {
			Entry<String, Set<String>> next = it.next();
			EntryGrid entryGrid = view.getControl(next.getKey());
			view.updateControlMetadata(next.getKey(), fieldMap);
			view.setEnable(Boolean.TRUE, next.getKey());
			for (String field : next.getValue()) {
				entryGrid.setColumnProperty(field, "l", lockType);
				entryGrid.setColumnProperty(field, "bc", backColor);
				view.setEnable(Boolean.TRUE, -1, field);
			}
		}

		// Both toolbar keys come from the form metadata; an empty key means the form has no such
		// item, and its visibility change is skipped.
		String reviseKey = getOperationKey(dataEntityType.getName(), "revise");
		String revisesaveKey = getOperationKey(dataEntityType.getName(), "revisesave");
		if (StringUtils.isNotBlank(reviseKey)) {
			view.setVisible(false, reviseKey);
		}

		if (StringUtils.isNotBlank(revisesaveKey)) {
			fieldMap = new HashMap<String, Object>();
			// The revisesave item gets the value 63 under "vi" before it is shown.
			fieldMap.put("vi", 63);
			view.updateControlMetadata(revisesaveKey, fieldMap);
			view.setVisible(true, revisesaveKey);
		}
	}

	/**
	 * 修订保存后重新设定表单显示 修订状态:查看
	 * 
	 * @param view
	 */
	public static void reNewBillDisplay(IFormView view) {
		// Switches the form back to viewing after a revise save, reusing setReviseDisplay with
		// lock type "52" and a null colour.
		MainEntityType dataEntityType = view.getModel().getDataEntityType();
		String entityId = dataEntityType.getName();
		Set<String> canReviseFields = getCanReviseFields(entityId);
		// setReviseDisplay itself hides revise and shows revisesave, so the visibility calls below
		// must come after it to reverse that.
		setReviseDisplay(view, canReviseFields, "52", null);
		String reviseKey = getOperationKey(entityId, "revise");
		if (StringUtils.isNotBlank(reviseKey)) {
			view.setVisible(true, reviseKey);
		}
		String revisesaveKey = getOperationKey(entityId, "revisesave");
		if (StringUtils.isNotBlank(revisesaveKey)) {
			view.setVisible(false, revisesaveKey);
		}
	}

	/**
	 * 从变更日志中获取上一次变更的字段信息，格式为 { entry : { rowid ：[ field1 ， field2 ] }
	 * 
	 * @param pkId
	 * @param entityId
	 * @return Map<String, Map<String, List<String>>>
	 */
	public static Map<String, Map<String, List<String>>> getLastestLogFields(Object pkId, String entityId) {
		// 格式为 { entry : { rowid ：[ field1 ， field2 ] }
		Map<String, Map<String, List<String>>> logFieldsMap = new HashMap<>(8);

		// Uses the lookup without a changetype filter, unlike the revise-side helpers.
		DynamicObject changeModel = getChangeModel(entityId);
		if (changeModel == null) {
			return logFieldsMap;
		}
		// 还原业务实体的plat_xbilllog
		String xLogEntity = "plat_xbilllog";
		// When the model's xbilllog reference is set, its primary key is used as the name of the
		// log entity to query.
		if (changeModel != null && changeModel.getDynamicObject("xbilllog") != null) {
			xLogEntity = (String) changeModel.getDynamicObject("xbilllog").getPkValue();
		}

		Integer version = 0;
		// 查询本次被修订单据的最新版本
		QFilter q1 = new QFilter("srcbillid", "=", pkId);
		// Fetches only the newest log row by descending id; its srcbillversion is treated as the
		// latest version, and with no log rows the map stays empty.
		try (DataSet ds = QueryServiceHelper.queryDataSet(ChangeHelper.class.getName(), xLogEntity,
				"srcbillversion ", new QFilter[] { q1 }, "id desc", 1)) {
			if ((ds == null) || (!ds.hasNext())) {
				return logFieldsMap;
			} else {
				version = ds.next().getInteger("srcbillversion");
			}
		}

		// 这两个日志实体的srcbillversion字段为字符串格式
		QFilter q2;
		// For these two log entities the version is compared as a string, so version 3 is filtered
		// as "3"; every other entity compares the integer.
		if ("pm_xpurplanbilllog".equals(xLogEntity) || "pm_xpurapplybilllog".equals(xLogEntity)) {
			// 查询最新版本的修订日志
			q2 = new QFilter("srcbillversion", "=", String.valueOf(version));
		} else {
			// 查询最新版本的修订日志
			q2 = new QFilter("srcbillversion", "=", version);
		}

		// Reads every log entry row of the bill at that version; each row gives an entry key, a
		// row id and a field key.
		try (DataSet ds = QueryServiceHelper.queryDataSet(ChangeHelper.class.getName(), xLogEntity,
				"entryentity.rowid rowid," + "entryentity.entrykey entrykey," + "entryentity.fieldkey fieldkey",
				new QFilter[] { q1, q2 }, null)) {
			if ((ds == null) || (!ds.hasNext())) {
				return logFieldsMap;
			} else {
				for (Row row : ds) {
					// Header fields have an empty entry key and row id and are grouped under
					// "HEAD" and "0"; rows (billentry,501,qty), (billentry,501,price) and
					// (empty,empty,remark) give {billentry:{501:[qty,price]}, HEAD:{0:[remark]}}.
					String entrykey = StringUtils.isEmpty(row.getString("entrykey")) ? "HEAD"
							: row.getString("entrykey");
					Map<String, List<String>> entryMap = logFieldsMap.computeIfAbsent(entrykey,
							k -> new HashMap<String, List<String>>());

					String rowid = StringUtils.isEmpty(row.getString("rowid")) ? "0" : row.getString("rowid");
					List<String> fieldList = entryMap.computeIfAbsent(rowid, k -> new ArrayList<String>());
					fieldList.add(row.getString("fieldkey"));
				}
				return logFieldsMap;
			}
		}
	}

	/**
	 * 获取单据表单上的OperationKey
	 * 
	 * @param entityId
	 * @param opType
	 * @return String
	 */
	public static String getOperationKey(String entityId, String opType) {
		// Returns "" when the form cannot be read or no toolbar item carries the operation type.
		String validKey = "";
		// Resolves the form id from the entity number, then reads the runtime form metadata.
		FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entityId, MetaCategory.Form), MetaCategory.Form);
		if (formMeta != null) {
			List<ControlAp<?>> items = formMeta.getItems();
			if (items != null) {
				// Keeps only BarItemAp items whose operation key equals opType exactly; the key of
				// the first match in item order is returned.
				List<String> collect = items.stream().filter(k -> k instanceof BarItemAp)
						.filter(k -> opType.equals(((BarItemAp) k).getOperationKey()))
						.map(AbstractElement::getKey).collect(Collectors.toList());
				if (collect.size() > 0) {
					validKey = collect.get(0);
				}
			}
		}
		return validKey;
	}

	/**
	 * 获取变更的相关字段
	 * 
	 * @param cusParam
	 * @param entityType
	 * @return Set
	 */
	public static Set<String> getPreparePropertys(Map<String, String> cusParam, MainEntityType entityType) {
		// Collects the property names a revise operation needs loaded: the four mapped change
		// fields, the bill-number field, and every revisable and loggable field.
		Set<String> propertys = new HashSet<>(8);
		propertys.add(cusParam.get("changestatus"));
		propertys.add(cusParam.get("changer"));
		propertys.add(cusParam.get("changedate"));
		propertys.add(cusParam.get("version"));
		// The cast requires the entity to be a BillEntityType.
		String billNo = ((BillEntityType) entityType).getBillNo();
		propertys.add(billNo);

		Set<String> canReviseFields = ChangeHelper.getCanReviseFields(entityType.getName());
		if (canReviseFields != null) {
			propertys.addAll(canReviseFields);
		}
		Set<String> canLogFields = ChangeHelper.getCanLogFields(entityType.getName());
		if (canLogFields != null) {
			propertys.addAll(canLogFields);
		}
		// Mapped values or the bill-number field can be null, so null is removed and the set holds
		// only real keys.
		propertys.remove(null);
		return propertys;
	}

	/**
	 * 获取需要进行的回写的单据
	 * 
	 * @param entityId
	 * @param ids
	 * @return Set
	 */
	public static Set<Object> getNeedWBBills(String entityId, Set ids) {
		// 单据元数据、单据主键id不为空
		if ((entityId != null) && (ids != null)) {
			// Without a revision model, or with the iswriteback flag not true, an empty set is
			// returned and nothing is written back.
			DynamicObject changeModel = ChangeHelper.getChangeModel4Revise(entityId);

			Set<Object> pkIds = new HashSet<>(ids.size());

			if (changeModel == null) {
				return pkIds;
			}
			Boolean isWriteBack = changeModel.getBoolean("iswriteback");
			if (!Boolean.TRUE.equals(isWriteBack)) {
				return pkIds;
			}
			// wbconditionjson_tag holds a CRCondition; its FilterCondition is compiled against the
			// bill entity in the same way as the run condition in isBillCanRevise.
			String condition_tag = changeModel.getString("wbconditionjson_tag");
			if (StringUtils.isNotBlank(condition_tag)) {
				CRCondition condition = SerializationUtils.fromJsonString(condition_tag,
						CRCondition.class);
				FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityId),
						condition.getFilterCondition());
				fb.buildFilter();
				QFilter qFilter = fb.getQFilter();
				if (qFilter != null) {
					// Narrows the given ids to those satisfying the condition, with the result
					// count limited to ids.size().
					QFilter pkQFilter = new QFilter("id", "in", ids);
					pkQFilter.and(qFilter);
					List<Object> objects = QueryServiceHelper.queryPrimaryKeys(entityId, new QFilter[] { pkQFilter },
							null, ids.size());
					pkIds.addAll(objects);
					return pkIds;
				}
			}
			// With a blank condition or no built QFilter, every passed id qualifies and the same
			// set object is returned.
			return ids;
		} else {
			// Null when the entity id or the id set is null.
			return null;
		}
	}

	/**
	 * 从修改日志获取目标单据的变更状态
	 * 
	 * @param entityId
	 * @param pkId
	 * @return String
	 */
	public static String getChangeStatusByLog(String entityId, Object pkId) {
		// 单据元数据、单据主键id不为空
		if ((entityId != null) && (pkId != null)) {
			// Uses the lookup without a changetype filter; null when no enabled model exists.
			DynamicObject changeModel = getChangeModel(entityId);

			if (changeModel == null) {
				return null;
			}
			// 还原业务实体的plat_xbilllog
			String XBillLogEntity = "plat_xbilllog";
			if (changeModel.getDynamicObject("xbilllog") != null) {
				XBillLogEntity = (String) changeModel.getDynamicObject("xbilllog").getPkValue();
			}

			// 查询本次被修订单据的最新日志
			QFilter q1 = new QFilter("srcbillid", "=", pkId);

			// The status comes from the newest log row by descending id; null when the bill has no
			// log rows.
			try (DataSet ds = QueryServiceHelper.queryDataSet(ChangeHelper.class.getName(), XBillLogEntity,
					"srcbillversion,changestatus ", new QFilter[] { q1 }, "id desc", 1)) {
				if ((ds == null) || (!ds.hasNext())) {
					return null;
				} else {
					return ds.next().getString("changestatus");
				}
			}
		} else {
			return null;
		}
	}

	/**
	 * 从修改日志获取目标单据发生变更的分录标识
	 * 
	 * @param entityId
	 * @param pkId
	 * @return Set
	 */
	public static Set<String> getEntryKeyByLog(String entityId, Object pkId) {
		// Returns an empty set on every path that finds no data, including null arguments.
		Set<String> entryKeys = new HashSet<>(8);

		// 单据元数据、单据主键id不为空
		if ((entityId != null) && (pkId != null)) {
			DynamicObject changeModel = ChangeHelper.getChangeModel(entityId);
			if (changeModel == null) {
				return entryKeys;
			}

			// 还原业务实体的plat_xbilllog
			String xLogEntity = "plat_xbilllog";
			if (changeModel != null && changeModel.getDynamicObject("xbilllog") != null) {
				xLogEntity = (String) changeModel.getDynamicObject("xbilllog").getPkValue();
			}

			QFilter q1 = new QFilter("srcbillid", "=", pkId);
			// Scans all log rows of the bill across every version, unlike getLastestLogFields;
			// blank entry keys, that is header fields, are skipped.
			try (DataSet ds = QueryServiceHelper.queryDataSet(ChangeHelper.class.getName(), xLogEntity,
					"entryentity.entrykey entrykey", new QFilter[] { q1 }, null)) {
				if ((ds == null) || (!ds.hasNext())) {
					return entryKeys;
				} else {
					for (Row row : ds) {
						if ((StringUtils.isNotBlank(row.getString("entrykey")))) {
							entryKeys.add(row.getString("entrykey"));
						}
					}
				}
			}
			return entryKeys;
		}
		return entryKeys;
	}

	/**
	 * @param root
	 * @param targetId
	 * @return TreeNode
	 */
	public static TreeNode findNodeById(TreeNode root, String targetId) {
		// Null root or id gives null.
		if (root == null || targetId == null) {
			return null;
		}
		// 使用队列进行广度优先搜索
		Queue<TreeNode> queue = new LinkedList<>();
		// Breadth-first search returns the first node in level order whose id equals targetId, so
		// with duplicate ids the one nearest the root wins.
		queue.offer(root);
		while (!queue.isEmpty()) {
			TreeNode curr = queue.poll();
			// Nodes with a null id are passed over but their children are still queued.
			if (curr.getId() != null && curr.getId().equals(targetId)) {
				return curr;
			}
			if (curr.getChildren() != null) {
				for (TreeNode child : curr.getChildren()) {
					queue.offer(child);
				}
			}
		}
		// 遍历结束都没有找到节点，返回 null
		return null;
	}

	/**
	 * @param view
	 * @param logFields
	 */
	public static void clearChangeFieldMark(IFormView view, Set<String> logFields) {
		// Passing a null colour resets the background of the header fields and entry columns to
		// null.
		markChangeFieldByColor(view, logFields, null);
	}

	/**
	 * @param view
	 * @param logFields
	 * @param color
	 */
	private static void markChangeFieldByColor(IFormView view, Set<String> logFields, String color) {
		// Does nothing when the view or the field set is null.
		if (view == null || logFields == null) {
			return;
		}
		MainEntityType dataEntityType = view.getModel().getDataEntityType();

		// Only the background colour is set here; lock state and enablement are left as they are,
		// unlike setReviseDisplay.
		Map<String, Object> fieldMap = new HashMap<String, Object>();
		// 设置背景色
		Map<String, Object> itemMap = new HashMap<String, Object>();
		itemMap.put("bc", color);

		fieldMap.put("item", itemMap);

		// 收集字段属于单据体的属性数据
		Map<String, Set<String>> entryFields = new HashMap<>(8);
		// Same header/entry split as setReviseDisplay: header fields are updated directly, entry
		// fields are grouped by entry name.
		for (String field : logFields) {
			IDataEntityProperty property = dataEntityType.findProperty(field);
			if (property != null) {
				IDataEntityType parent = property.getParent();
				if (parent instanceof EntryType) {
					Set<String> fields = entryFields.computeIfAbsent(parent.getName(), k -> new HashSet(8));
					fields.add(field);
				} else {
					view.updateControlMetadata(field, fieldMap);
				}
			}
		}

		// 处理单据体属性
		for (Iterator<Entry<String, Set<String>>> it = entryFields.entrySet().iterator(); it.hasNext();) {
			Entry<String, Set<String>> row = it.next();
			// Each grouped entry grid gets the colour on each of its listed columns.
			EntryGrid entryGrid = view.getControl(row.getKey());
			for (String field : row.getValue()) {
				entryGrid.setColumnProperty(field, "bc", color);
			}
		}
	}

	/**
	 * 获取单据字段的分录，以及分录关联校验信息
	 * 
	 * @return Map<String, Map<String, String>>
	 */
	public static Map<String, Map<String, String>> getXBillEntryAndOp(DynamicObject changeModel) {
		// 优先通过插件接口获取分录和相关操作
		Map<String, Map<String, String>> result = new HashMap<>();

		// An empty map for a null model.
		if (changeModel == null) {
			return result;
		}
		// Resolution order: plugin classes first; with none, the custom parameters; when those are
		// absent or empty, a single default entry for billentry.
		String[] plugins = getChangeService(changeModel);
		if (plugins == null || plugins.length == 0) {

			// 从后台参数中获取结果
			result = getXBillEntryAndOpFromCustpama(changeModel);

			// getXBillEntryAndOpFromCustpama returns null when the model has no custom parameter,
			// so both null and empty fall through to the default.
			if (result == null || result.size() == 0) {
				// 未配置参数时使用默认分录配置

				result = new HashMap<>();
				Map<String, String> value = new HashMap();
				// 分录名称:billentry
				value.put("entity", "billentry");
				// 表体分录:tbmainentry
				value.put("entry_toolbar", "tbmainentry");
				// 增行操作:addrow
				value.put("btn_add", "addrow");
				// 删行操作:deleterow
				value.put("btn_delete", "deleterow");
				// 变更行操作:modifyrow
				value.put("btn_modify", "modifyrow");
				// 字段名称:billentrychangetype
				value.put("changetype", "billentrychangetype");
				// 字段名称:billentrysrcid
				value.put("srcid", "billentrysrcid");

				// The result is keyed by entry entity name, here {"billentry": {entity,
				// entry_toolbar, btn_add, btn_delete, btn_modify, changetype, srcid}}.
				result.put(value.get("entity"), value);
			}

			return result;
		}
		// Each plugin class is loaded by name, created through its no-argument constructor, and
		// its no-argument getXBillEntryAndOp is called reflectively; maps are merged with putAll,
		// so a later plugin overrides an earlier one for the same entry key.
		for (String plugin : plugins) {
			try {
				Class<?> c = Class.forName(plugin);
				Method m = c.getMethod("getXBillEntryAndOp");
				Object r = m.invoke(c.newInstance());
				if (r != null && r instanceof Map) {
					result.putAll((Map<String, Map<String, String>>) r);
				}
			} catch (Exception e) {
				// Any reflective failure, such as a missing class, method or constructor, becomes
				// a KDBizException with a localized message.
				String errMsg = ResManager.loadKDString("变更模型“插件”配置不正确，请检查。", "ChangeModelHelper_1",
						"mpscmm-msbd-changemodel", new Object[0]);
				throw new KDBizException(errMsg);
			}
		}
		return result;
	}

	/**
	 * 从后台参数获取单据字段的分录，以及分录关联校验信息
	 * 
	 * @return Map<String, Map<String, String>>
	 */
	public static Map<String, Map<String, String>> getXBillEntryAndOpFromCustpama(DynamicObject changeModel) {

		// 获取后台参数
		String customparameter = changeModel.getString("customparameter_tag");
		// Null, not an empty map, when the model has no custom parameter.
		if (customparameter != null && !customparameter.isEmpty()) {
			String xbilldtstr = "";
			// The primary key of the xbill reference names the change bill entity; the name stays
			// empty when the reference is unset.
			if (changeModel.getDynamicObject("xbill") != null
					&& changeModel.getDynamicObject("xbill").getPkValue() != null) {
				xbilldtstr = (String) changeModel.getDynamicObject("xbill").getPkValue();
			}

			// 获取DT实体
			EntityType xBillDt = MetadataServiceHelper.getDataEntityType(xbilldtstr);
			// 获取DT实体下所有key和分录,包括明细分录,孙分录 等
			List<EntityType> xBillentryEntitys = getChildEntities(xBillDt);

			// This list only supplies the runtime class (ArrayList) that fromJsonString
			// deserializes into.
			List<Map<String, String>> customparameters = new ArrayList<Map<String, String>>(16);

			try {
				customparameters = (List<Map<String, String>>) SerializationUtils.fromJsonString(customparameter,
						customparameters.getClass());

				// Only configurations whose name matches an entity of the change bill, ignoring
				// case, are kept; each val is itself a JSON string parsed into a map and stored
				// under the configured name.
				Map<String, Map<String, String>> result = new HashMap<>();
				// 遍历校验配置
				for (Map<String, String> map : customparameters) {
					// 遍历子实体
					for (EntityType xBillentryEntity : xBillentryEntitys) {
						// 判断配置是否存在
						if (xBillentryEntity.getName().equalsIgnoreCase(map.get("name"))) {
							try {
								Map<String, String> propertymapping = (Map<String, String>) SerializationUtils
										.fromJsonString(map.get("val"), Map.class);
								result.put(map.get("name"), propertymapping);
							} catch (Exception ee) {
								String errMsg = ResManager.loadKDString("变更模型“自定义参数”配置不正确，请检查。", "ChangeModelHelper_2",
										"mpscmm-msbd-changemodel", new Object[0]);
								throw new KDBizException(errMsg);
							}
						}
					}
				}
				return result;
			} catch (Exception ee) {
				// Any parsing failure, including one rethrown from the inner block, surfaces as
				// the same custom-parameter error.
				String errMsg = ResManager.loadKDString("变更模型“自定义参数”配置不正确，请检查。", "ChangeModelHelper_2",
						"mpscmm-msbd-changemodel", new Object[0]);
				throw new KDBizException(errMsg);
			}
		}

		return null;
	}

	/**
	 * 获取DT实体下所有key和分录,包括明细分录,孙分录 等
	 * 
	 * @param entityType 子实体
	 * @return List<EntityType>
	 */
	public static List<EntityType> getChildEntities(IDataEntityType entityType) {
		// Depth-first recursion adds each collection property's EntityType and then its
		// descendants, so an entry is followed by its own subentries; billentry holding
		// subentryentity gives [billentry, subentryentity].
		List<EntityType> childEntities = new ArrayList<>();
		for (IDataEntityProperty property : entityType.getProperties()) {
			if (property instanceof ICollectionProperty) {
				ICollectionProperty collProp = (ICollectionProperty) property;
				// Collections whose item type is not an EntityType are skipped.
				if (collProp.getItemType() instanceof EntityType) {
					EntityType childEntity = (EntityType) collProp.getItemType();
					childEntities.add(childEntity);
					childEntities.addAll(getChildEntities(childEntity));
				}
			}
		}
		return childEntities;
	}

	/**
	 * @param changeModel
	 * @return String[]
	 */
	public static String[] getChangeService(DynamicObject changeModel) {
		// Returns null when there is no model, no pluginentity collection or no enabled rows, and
		// never an empty array.
		if (changeModel == null) {
			return null;
		}
		// 变更操作插件
		DynamicObjectCollection plugins = changeModel.getDynamicObjectCollection("pluginentity");
		if (plugins == null) {
			return null;
		}
		ArrayList<String> res = new ArrayList<>();
		for (DynamicObject plugin : plugins) {
			Boolean pluginenable = plugin.getBoolean("pluginenable");
			String classname = plugin.getString("classname");
			// Keeps the class name only when the row is enabled and the name is not blank.
			if (pluginenable && StringUtils.isNotBlank(classname)) {
				res.add(classname);
			}
		}
		if (res.size() == 0) {
			return null;
		}
		return res.toArray(new String[res.size()]);
	}

	/**
	 * @param originalBill
	 * @param reviseBill
	 * @param opType
	 * @return DynamicObject
	 */
	public static DynamicObject invokeReviseLogServise(DynamicObject originalBill, DynamicObject reviseBill,
			String opType) {
		// Delegates to BillChangeService in the mpscmm/msbd service through invokeBizService,
		// calling recReviseLog with both bills and the operation type, and casts the result to
		// DynamicObject.
		return (DynamicObject) DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "BillChangeService",
				"recReviseLog", new Object[] { originalBill, reviseBill, opType });
	}
}
