/*
 * Reads change-model records from plat_changemodel, loaded from cache by source bill or change
 * bill, enabled flag and change type, and turns their settings into what callers need: entry and
 * toolbar mappings for a change bill, revisable and logged field sets, condition validators,
 * custom parameter mappings and the bills that need write-back. Most public methods first fetch
 * the model with getChangeModel4Revise (changetype "A"), then read one of its fields or entry
 * collections. Stored filter JSON is built into a QFilter with FilterBuilder and combined with a
 * primary key filter to test bills in the database. All methods are static and share no state.
 */
package kd.bos.ext.scmc.changemodel.helper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.entity.validation.ConditionValidation;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.validate.ConditionValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ChangeModelHelper {
	
	/**
	* 获取变更单的单据体及操作映射
	*               :  billentry=单据体 entry_toolbar=单据体工具条 btn_add= 新增bot 
	*                	btn_modify= 修改bot btn_delete= 删除bot 
	*                	changetype = 变更类型字段 srcid = 单据体源ID 
	* @return
	*/
	public static Map<String,Map<String,String>> getXBillEntryAndOp(DynamicObject changeModel){
		// The result is keyed by entry entity name, and each value maps role keys such as entity,
		// btn_add and changetype to the field or control keys used on the change bill.
		Map<String,Map<String,String>> result = new HashMap<String,Map<String,String>>();
		if (changeModel==null) {
			return result;
		}
		// Only enabled plugin rows with a non-blank class name are returned here, and null means
		// there are none.
		String[] plugins=getChangeService(changeModel);
		if (plugins == null || plugins.length == 0) {
			// With no plugins, the custom parameter JSON is tried next; a null or empty result
			// falls back to the fixed default mapping below.
			result = getXBillEntryAndOpFromCustpama(changeModel);
			if (result==null||result.size()==0) {
				result = new HashMap<String,Map<String,String>>();
				Map<String, String> value = new HashMap<String,String>();
				value.put("entity", "billentry");
				value.put("entry_toolbar", "tbmainentry");
				value.put("btn_add", "addrow");
				value.put("btn_delete", "deleterow");
				value.put("btn_modify", "modifyrow");
				value.put("changetype", "billentrychangetype");
				value.put("srcid", "billentrysrcid");
				// The default mapping describes a single entry and is stored under its own entity
				// value, "billentry".
				result.put(value.get("entity"), value);
			}
			return result;
		}
		// Each class is loaded by name and created through its no-arg constructor, and its public
		// no-arg getXBillEntryAndOp is called reflectively; maps are merged with putAll, so a
		// later plugin replaces an earlier plugin's entry under the same key.
		for (String plugin : plugins) {
			try {
				Class<?> c = Class.forName(plugin);
				Method m = c.getMethod("getXBillEntryAndOp");
				Object r= m.invoke(c.newInstance());
				// A return value that is not a Map is ignored.
				if (r!=null&&r instanceof Map) {
					result.putAll((Map<? extends String, ? extends Map<String, String>>) r);
				}
			} catch (Exception e) {
				// Any failure while loading, creating or invoking a plugin becomes one business
				// exception about the plugin configuration, and the cause is not attached.
				String errMsg=ResManager.loadKDString("变更模型“插件”配置不正确，请检查。", "ChangeModelHelper_1", "mpscmm-msbd-changemodel", new Object[0]);
                throw new KDBizException(errMsg);
			}
		}
		return result;
	}

	public static Map<String,Map<String,String>> getXBillEntryAndOpFromCustpama(DynamicObject changeModel){
		// customparameter_tag is a JSON list of objects with "name" and "val"; a blank value
		// returns null, which the caller treats as "use the default".
		String customparameter = changeModel.getString("customparameter_tag");
		if (customparameter==null||customparameter.isEmpty()) {
			return null;
		}
		String xbilldtstr = "";
		// The change bill's entity id is taken from the xbill primary key; it stays an empty
		// string when xbill is unset.
		if (changeModel.getDynamicObject("xbill")!=null&&changeModel.getDynamicObject("xbill").getPkValue()!=null) {
			xbilldtstr = (String)changeModel.getDynamicObject("xbill").getPkValue();
		}
		EntityType xBillDt = MetadataServiceHelper.getDataEntityType(xbilldtstr);
		// Candidate names are all entities nested at any depth under the change bill entity.
		List<EntityType> xBillentryEntitys = getChildEntities(xBillDt);
		List<Map<String,String>> customparameters = new ArrayList<Map<String,String>>(16);
		try {
			// The list's own class is passed as the target type, so the elements are the map
			// objects the JSON parser builds.
			customparameters = (List<Map<String,String>>)SerializationUtils.fromJsonString(customparameter,customparameters.getClass());
			Map<String, Map<String,String>> result = new HashMap<String,Map<String,String>>();
			for (Map<String, String> map : customparameters) {
				for(EntityType xBillentryEntity:xBillentryEntitys) {
					// Names match case-insensitively, and each matching val is parsed as its own
					// JSON map; e.g. [{"name":"billentry","val":"{\"btn_add\":\"addrow\"}"}] gives
					// billentry -> {btn_add=addrow} if the change bill has a billentry entry.
					if (xBillentryEntity.getName().equalsIgnoreCase(map.get("name"))) {
						try {
							Map<String,String> propertymapping = (Map<String,String>)SerializationUtils.fromJsonString(map.get("val"),Map.class);
							// The key is the name as written in the parameter, not the entity's
							// own casing; a repeated name keeps the last item.
							result.put(map.get("name"),propertymapping);
						}catch (Exception ee) {
							String errMsg=ResManager.loadKDString("变更模型“自定义参数”配置不正确，请检查。", "ChangeModelHelper_2", "mpscmm-msbd-changemodel", new Object[0]);
			                throw new KDBizException(errMsg);
						}
					}
				}
			}
			return result;
		}catch (Exception ee) {
			// Any parse failure, including the exception thrown inside the loop, ends here and is
			// rethrown with the same custom parameter message.
			String errMsg=ResManager.loadKDString("变更模型“自定义参数”配置不正确，请检查。", "ChangeModelHelper_2", "mpscmm-msbd-changemodel", new Object[0]);
            throw new KDBizException(errMsg);
		}
	}
	
	/**
	 * Walks properties depth-first: each collection property whose item type is an EntityType is
	 * added, followed at once by its own nested entities, so a sub-entry comes right after its
	 * parent; the entity passed in is not itself included.
	 */
	public static List<EntityType> getChildEntities(IDataEntityType entityType) {
		List<EntityType> childEntities = new ArrayList<EntityType>();  
		for (IDataEntityProperty property : entityType.getProperties()) {  
			if (property instanceof ICollectionProperty) {
				ICollectionProperty collProp = (ICollectionProperty) property; 
				if (collProp.getItemType() instanceof EntityType) {  
					EntityType childEntity = (EntityType) collProp.getItemType();  
					childEntities.add(childEntity);  
					// 递归获取子实体下的子实体  
					childEntities.addAll(getChildEntities(childEntity));
				}
			} 
		} 
		return childEntities;
	}
	

	/**
	 * 传入实体ID返回变更模型元数据
	 * 
	 * @param entityId
	 * @return
	 */
	public static DynamicObject getChangeModel(String entityId) {
		// Matches models whose srcbill is this entity and that are enabled, of any change type.
		QFilter qf1 = new QFilter("srcbill", "=", entityId);
		QFilter qf2 = new QFilter("enable", "=", "1");
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("plat_changemodel", new QFilter[] { qf1, qf2 });
		if (map != null && map.size() > 0) {
			// When several models match, the first value of the returned map is used, so the
			// choice follows that map's iteration order.
			ArrayList<DynamicObject> list = new ArrayList<DynamicObject>(map.values());
			return list.get(0);
		}

		return null;
	}

	/**
	 * 传入实体ID返回可被修订的变更模型元数据
	 * 
	 * @param entityId
	 * @return
	 */
	public static DynamicObject getChangeModel4Revise(String entityId) {
		QFilter qf1 = new QFilter("srcbill", "=", entityId);
		QFilter qf2 = new QFilter("enable", "=", "1");
		// changetype "A" limits the lookup to revision models; the change-bill lookup below uses
		// "B" and matches on xbill instead.
		QFilter qf3 = new QFilter("changetype", "=", "A");
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("plat_changemodel", new QFilter[] { qf1, qf2, qf3 });
		if (map != null && map.size() > 0) {
			ArrayList<DynamicObject> list = new ArrayList<DynamicObject>(map.values());
			return list.get(0);
		}

		return null;
	}
	
	/**
	 * 传入变更单实体ID返回可被变更的变更模型元数据
	 * 
	 * @param xBillEntiyId
	 * @return
	 */
	public static DynamicObject getChangeModel4XBill(String xBillEntiyId) {
		// Here the model is found from the change bill entity rather than from the source bill.
		QFilter qf1 = new QFilter("xbill", "=", xBillEntiyId);
		QFilter qf2 = new QFilter("enable", "=", "1");
		QFilter qf3 = new QFilter("changetype", "=", "B");
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("plat_changemodel", new QFilter[] { qf1, qf2, qf3 });
		if (map != null && map.size() > 0) {
			ArrayList<DynamicObject> list = new ArrayList<DynamicObject>(map.values());
			return list.get(0);
		}

		return null;
	}

	/**
	 * 判断是否为可修订的单据
	 *
	 * @return
	 */
	public static boolean isBillCanRevise(String entityId, Long pkId) {
		if (entityId == null || pkId == null) {
			return false;
		}
		DynamicObject changeModel = getChangeModel4Revise(entityId);
		if (changeModel == null) {
			return false;
		}
		// areaconditionjson_tag holds the revision scope as FilterCondition JSON; a blank value
		// lets every bill of the entity be revised.
		String runcondition = changeModel.getString("areaconditionjson_tag");
		if (StringUtils.isNotBlank(runcondition)) {
			FilterCondition condition = SerializationUtils.fromJsonString(runcondition, FilterCondition.class);
			FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityId), condition);
			fb.buildFilter();
			QFilter qFilter = fb.getQFilter();
			// A condition that builds no QFilter sets no limit either.
			if (qFilter == null) {
				return true;
			} else {
				// Otherwise the stored row with this id must also pass the scope filter; e.g. for
				// pkId 1001 the result is true only if bill 1001 as saved in the database meets
				// the condition.
				QFilter pkQFilter = new QFilter("id", "=", pkId);
				pkQFilter.and(qFilter);
				return QueryServiceHelper.exists(entityId, new QFilter[] { pkQFilter });
			}
		}else {
			return true;
		}
	}
	
	/**
	 * @description 获取可修订的字段
	 * @param entityId
	 * @return
	 */
	public static Set<String> getCanReviseFields(String entityId) {
		DynamicObject changeModel = getChangeModel4Revise(entityId);
		// With no revise model the set is empty, never null.
		Set<String> fields = new HashSet<String>(8);
		if (changeModel==null) {
			return fields;
		}
		final DynamicObjectCollection entrys = changeModel.getDynamicObjectCollection("revisefields");
		if(entrys!=null) {
			for(final  DynamicObject entry:entrys) {
				String field = entry.getString("revisefield");
				Boolean canRevise = entry.getBoolean("canrevise");
				// A row counts only with a non-blank revisefield and canrevise set to true.
				if(StringUtils.isNotBlank(field)&&Boolean.TRUE.equals(canRevise)) {
					fields.add(field);
				}
			}
		}
		return fields;
	}
	
	/**
	 * @description 获取记录日志的字段
	 * @param entityId
	 * @return
	 */
	public static Set<String> getCanLogFields(String entityId) {
		DynamicObject changeModel = getChangeModel4Revise(entityId);
		Set<String> fields = new HashSet<String>(8);
		if (changeModel==null) {
			return fields;
		}
		// Same revisefields rows as getCanReviseFields but selected by canreviselog, so one field
		// can appear in both sets.
		final DynamicObjectCollection entrys = changeModel.getDynamicObjectCollection("revisefields");
		if(entrys!=null) {
			for(final  DynamicObject entry:entrys) {
				String field = entry.getString("revisefield");
				Boolean canRevise = entry.getBoolean("canreviselog");
				if(StringUtils.isNotBlank(field)&&Boolean.TRUE.equals(canRevise)) {
					fields.add(field);
				}
			}
		}
		return fields;
	}
	
	/**
	 * @description 获取变更模型中指定操作的修订校验器
	 * @param entityId
	 * @param opkey
	 * @return
	 */
	public static List<AbstractValidator> getReviseValidations(String entityId,String opkey) {
		DynamicObject changemodel = getChangeModel4Revise(entityId);
		if(changemodel!=null) {
			// validoptype is tested with contains, so opkey matches as a substring of the stored
			// text; e.g. stored "save,submit" matches opkey "save".
			String validoptype=changemodel.getString("validoptype");
			if(StringUtils.isNotEmpty(validoptype)&&validoptype.contains(opkey)) {
				DynamicObjectCollection  validcol = changemodel.getDynamicObjectCollection("validentity");
				// An empty list is returned when the operation is listed but no row yields an
				// enabled validation; null means no revise model or the operation is not listed.
				List<AbstractValidator> validators = new ArrayList<>();
				for (DynamicObject valid : validcol) {
					ConditionValidation validation = convertStringToValidate(valid.getString("validconditionjson_tag"));
					// Rows with blank JSON give null from convertStringToValidate and are skipped,
					// as are disabled validations.
					if(validation!=null&&validation.getEnabled()) {
						ConditionValidator validator = new ConditionValidator();
						validator.setValidation(validation.createValidate());
						validators.add(validator);
					}
				}
				return validators;
			}else {
				return null;
			}
		}
		return null;
	}
	
	/**
	 * 判断是否在保存时校验
	 * @param entityId
	 * @return
	 */
	public static boolean isNeedSaveValid(String entityId) {
		DynamicObject changemodel = getChangeModel4Revise(entityId);
		if(changemodel==null) {
			return false;
		}
		// Only updatetype "save" returns true; any other value, blank included, returns false.
		String validTime = changemodel.getString("updatetype");
		if("save".equals(validTime)) {
			return true;
		}
		return false;
	}
	
	
	
	/**
	 * @description 将校验条件JSON转换为条件校验对象
	 * @param validconditionjson
	 * @return
	 */
	private static ConditionValidation convertStringToValidate(String validconditionjson){
		// The JSON is parsed to a map first, then deserialized by a DcJsonSerializer bound only to
		// the ConditionValidation entity type, with full locale values enabled.
		if (kd.bos.util.StringUtils.isNotEmpty(validconditionjson)) {
			ListDcxmlBinder binder;
			List<IDataEntityType> dTypes = new ArrayList<>();
			dTypes.add(DataEntityType.getDataEntityType(ConditionValidation.class));
			binder = new ListDcxmlBinder(false, dTypes);
			Map<String, Object> parameter =  (Map<String, Object>)SerializationUtils.fromJsonString(validconditionjson, Map.class);
			DcJsonSerializer ds = new DcJsonSerializer(binder);
			ds.setIsLocaleValueFull(true);
			ConditionValidation validation = (ConditionValidation) ds.deserializeFromMap(parameter, null);
			// When Description or Message comes back null but the map holds a non-blank plain
			// string under that key, the string is wrapped in a LocaleString.
			if (validation.getDescription()== null&&StringUtils.isNotBlank(parameter.get("Description"))&&parameter.get("Description") instanceof String) {
				validation.setDescription(new LocaleString((String)parameter.get("Description")));
			}
			if (validation.getMessage()== null&&StringUtils.isNotBlank(parameter.get("Message"))&&parameter.get("Message") instanceof String) {
				validation.setMessage(new LocaleString((String)parameter.get("Message")));
			}
			return validation;
		}
		return null;
	}
	
	/**
	* @description 获取自定义标懂参数映射集合
	* @param entityId
	* @return
	*/
	public static Map<String, String> getCusParaMapping(String entityId) {
		Map<String, String> fieldMapping = new HashMap<String, String>(8);
		// 获取变更模型
		DynamicObject changeModel = getChangeModel4Revise(entityId);
		if (changeModel == null) {
			return fieldMapping;
		}
		// 获取自定义参数
		String customparameter = changeModel.getString("customparameter_tag");
		if (StringUtils.isNotBlank(customparameter)) {
			// Here each item maps name directly to val as a plain string, unlike
			// getXBillEntryAndOpFromCustpama, which parses val as JSON.
			List<Map<String, String>> customparameters = (List<Map<String, String>>) SerializationUtils
					.fromJsonString(customparameter, List.class);
			if (customparameters.size() > 0) {
				customparameters.forEach(m -> fieldMapping.put(m.get("name"), m.get("val")));
			}
		}
		// 存取默认值
		fieldMapping.putIfAbsent("changestatus", "changestatus");
		fieldMapping.putIfAbsent("version", "version");
		fieldMapping.putIfAbsent("changer", "changer");
		fieldMapping.putIfAbsent("changedate", "changedate");
		return fieldMapping;
	}
	
	/**
	 * getPreparePropertys
	 *  1).获取参与必要校验的属性
	 *  2).获取单据编号
	 *set[字段集合] 
	 */
	public static Set<String> getPreparePropertys(Map<String, String> cusParam,MainEntityType entityType) {
		// Collects the field keys a revision needs: the four status fields named in cusParam, the
		// bill number field, and every revisable or logged field; entityType must be a
		// BillEntityType for the cast below.
		Set<String> propertys = new HashSet<String>(8);
		// 自定标懂参数
		propertys.add(cusParam.get("changestatus"));
		propertys.add(cusParam.get("changer"));
		propertys.add(cusParam.get("changedate"));
		propertys.add(cusParam.get("version"));
		// 单据编码
		String billNo = ((BillEntityType) entityType).getBillNo();
		propertys.add(billNo);
		// 获取变更模型配置的字段
		Set<String> canReviseFields = ChangeModelHelper.getCanReviseFields(entityType.getName());
		if (canReviseFields != null) {
			propertys.addAll(canReviseFields);
		}
		Set<String> canLogFields = ChangeModelHelper.getCanLogFields(entityType.getName());
		if (canLogFields != null) {
			propertys.addAll(canLogFields);
		}
		// Removes the null that a missing cusParam key or bill number would have added.
		propertys.remove(null);
		return propertys;
	}
	
	/**
	 * @description 获取需要反写的单据ID
	 * @param entityId
	 * @param pkIds
	 * @return
	 */
	public static Set<Object> getNeedWBBills(String entityId, Set pkIds) {
		// Null input returns null; a missing revise model or iswriteback not true returns an empty
		// set.
		if (entityId == null || pkIds==null) {
			return null;
		}
		DynamicObject changeModel = getChangeModel4Revise(entityId);
		Set<Object> pkInds = new HashSet<Object>(pkIds.size());
		if (changeModel == null) {
			return pkInds;
		}
		Boolean isWriteBack = changeModel.getBoolean("iswriteback");
		if(!Boolean.TRUE.equals(isWriteBack)) {
			return pkInds;
		}
		String condition_tag = changeModel.getString("wbconditionjson_tag");
		if (StringUtils.isNotBlank(condition_tag)) {
			// wbconditionjson_tag holds a CRCondition, and only its filter condition is used.
			CRCondition condition = SerializationUtils.fromJsonString(condition_tag, CRCondition.class);
			FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityId),
					condition.getFilterCondition());
			fb.buildFilter();
			QFilter qFilter = fb.getQFilter();
			if (qFilter == null) {
				// When no QFilter is built, the caller's own pkIds set is returned, as it is for a
				// blank condition below.
				return pkIds;
			} else {
				// Otherwise only ids whose stored rows pass the filter are kept, capped at
				// pkIds.size(); e.g. pkIds {1,2,3} with two matching rows gives a new set of those
				// two ids.
				QFilter pkQFilter = new QFilter("id", "in", pkIds);
				pkQFilter.and(qFilter);
				List<Object> objects =QueryServiceHelper.queryPrimaryKeys(entityId, new QFilter[] { pkQFilter }, null, pkIds.size());
				pkInds.addAll(objects);
				return pkInds;
			}
		}
		return pkIds;
	}
	
	/**
	 * 获取已启用插件的类名
	 * @param changeModel
	 * @return
	 */
	public static String[] getChangeService(DynamicObject changeModel) {
		if(changeModel==null){
			return null;
		}
		// Each pluginentity row carries a pluginenable flag and a classname.
		DynamicObjectCollection plugins = changeModel.getDynamicObjectCollection("pluginentity");
		if (plugins==null) {
			return null;
		}
		ArrayList<String> res = new ArrayList<String>();
		for (DynamicObject plugin:plugins) {
			Boolean pluginenable = plugin.getBoolean("pluginenable");
			String classname = plugin.getString("classname");
			if (pluginenable && StringUtils.isNotBlank(classname)) {
				res.add(classname);
			}
		}
		// No enabled plugin gives null rather than an empty array, which getXBillEntryAndOp treats
		// the same as an empty one.
		if (res.size() != 0) {
			return res.toArray(new String[res.size()]);
		}
		return null;
	}
	
	
	/**
	* @description 修订日志服务调用
	* @param originalBill
	* @param reviseBill
	* @param opType
	* @return
	*/
	public static DynamicObject invokeReviseLogServise(DynamicObject originalBill ,DynamicObject reviseBill,String opType) {
		// Calls recReviseLog on the BillChangeService business service of app msbd in cloud
		// mpscmm, passing the original bill, revised bill and operation type, and casts the result
		// to DynamicObject.
		return (DynamicObject)DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "BillChangeService",
				"recReviseLog", new Object[] { originalBill, reviseBill,opType });
	}
}
