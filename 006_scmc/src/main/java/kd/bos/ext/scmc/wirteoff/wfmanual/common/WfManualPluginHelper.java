/*
 * Builds the extra columns of a manual write-off form and registers them at runtime, working
 * against one IFormView that all methods share. init reads a write-off type and its enabled field
 * configuration, turns each configured source bill into a WfBillListField with renamed field keys,
 * and stores the list as JSON in the "billListFields" custom parameter. registDynamicProps and
 * createController take the list back through WfManualUtil.getBillListFields and use the element
 * at position i for grid entryKeys[i]: the first registers entity properties, the second builds
 * entry controls. buildPropTwo supplies an edit control when the form asks for one of those keys,
 * and buildData merges the user's saved column settings with the columns the metadata currently
 * shows.
 */
package kd.bos.ext.scmc.wirteoff.wfmanual.common;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.KDException;
import kd.bos.ext.scmc.wirteoff.util.MsmodGridConfigDAO;
import kd.bos.ext.scmc.wirteoff.wfmanual.consts.WfBillListField;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.TimeEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldContainerAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.metadata.form.control.OperationColumnAp;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class WfManualPluginHelper {

	private static Log logger = LogFactory.getLog(WfManualPluginHelper.class);
	/**
	 * Keys of the four entry grids; an element's position in the bill list picks its grid, so the
	 * list is expected to hold at most four elements.
	 */
	private static final String[] entryKeys = {"entry_a", "entry_b", "entry_c", "entry_d"};
	/**
	 * Suffixes that init adds to field keys so the same source field can appear in several grids
	 * under different names, e.g. "qty" becomes "qty_b" for the second bill row.
	 */
	private static final String[] entrySuffix = {"_a","_b","_c","_d"};
	/**
	 * The form every lookup, control and registered property is bound to; setView can replace it
	 * for later calls.
	 */
	private IFormView view;

	
	public WfManualPluginHelper(IFormView view) {
		this.view = view;
	}

	/**
	 * 获取当前人的分录列表配置信息
	 * @param formId 分录所在的表单id
	 * @param entryId 分录id
	 * @return 当前人的分录列表配置信息
	 */
	public List<GridConfigurationRow> buildData(String formId,String entryId){
		//获取分录列表所有可填字段信息
		List<GridConfigurationRow> gridConfigByMeta = getFieldApInfo(formId,entryId);

		//获取当前人的分录列表配置信息
		long userId =Long.parseLong(RequestContext.get().getUserId());
		// Saved settings are stored per form, entry and user, and the user id from the request
		// context is parsed as a long.
		List<GridConfigurationRow> gridConfigByDB = MsmodGridConfigDAO.getGridConfig(formId,entryId,userId);

		//删除数据库配置中在分录字段里找不到的行
		Iterator<GridConfigurationRow> it = gridConfigByDB.iterator();
		// Saved rows keep their stored order and attributes, but their captions are overwritten
		// from the metadata row with the same field key. Removal relies on GridConfigurationRow's
		// equals through contains.
		while(it.hasNext()){
			GridConfigurationRow gridConfigurationRowByDB = it.next();
			if(!gridConfigByMeta.contains(gridConfigurationRowByDB)){
				it.remove();
			}
			//更新列名
			for (GridConfigurationRow gridConfigurationRowByMeta : gridConfigByMeta) {
				if (StringUtils.equals(gridConfigurationRowByDB.getFieldKey(), gridConfigurationRowByMeta.getFieldKey())) {
					gridConfigurationRowByDB.setFieldName(gridConfigurationRowByMeta.getFieldName());
				}
			}
		}
		//追加分录字段中数据库配置没有的行
		gridConfigByDB.addAll(gridConfigByMeta.stream().filter(t -> !gridConfigByDB.contains(t)).collect(Collectors.toList()));
		// The result lists the saved rows first, then the metadata rows that are not yet saved, in
		// metadata order; with no saved settings it is the metadata list in full.
		return gridConfigByDB;
	}

	/**
	 * 获取分录列表所有可填字段信息
	 * @param formId 分录所在的表单id
	 * @param entryId 分录id
	 * @return 分录列表所有可填字段信息
	 */
	private List<GridConfigurationRow> getFieldApInfo(String formId, String entryId){
		// Both ids are required, so a null fails at once with a NullPointerException rather than
		// later in a metadata lookup.
		Objects.requireNonNull(entryId);
		Objects.requireNonNull(formId);
		// Adds the design-time items of the dynamic entries, which the stored form metadata does
		// not hold, so their fields can be matched like static ones. As a side effect,
		// createController also adds its runtime controls to the entry grids on every call.
		List<ControlAp<?>> controller = createController(getView());
		String id =  MetadataDao.getIdByNumber(formId, MetaCategory.Form);
		// The form number is first resolved to a metadata id, and that id is used to read the
		// runtime form metadata.
		FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(id,MetaCategory.Form);
		List<ControlAp<?>> items = formMeta.getItems();
		items.addAll(controller);
		String entryApId = null;
		//寻找entryId对应的分录entryAp
		for (ControlAp<?> ctlAp : items) {
			if (ctlAp instanceof EntryAp){
				if (Objects.equals(entryId, ctlAp.getKey())){
					entryApId = ctlAp.getId();
					break;
				}
			}
		}
		List<GridConfigurationRow> currentFields = new ArrayList<>();
		//寻找所有parentId为entryAp的id的字段
		for (ControlAp<?> ctlAp : items) {
			if (ctlAp.getKey().equals("org_b")){
				System.out.println("xiexie");
			}
			// Only field, field group, field container and operation column aps that hang directly
			// under the found entry become candidate columns.
			if ((ctlAp instanceof EntryFieldAp ||
					ctlAp instanceof EntryFieldGroupAp ||
					ctlAp instanceof EntryFieldContainerAp ||
					ctlAp instanceof OperationColumnAp)
					&& Objects.equals(entryApId, ctlAp.getParentId())) {
				System.out.println("满足结果:" + ctlAp.getName());
				//字段隐藏或visible不包含init时，该字段不显示在分录表格中
				if (ctlAp.isHidden() || !ctlAp.getVisible().contains("init")){
					continue;
				}
				String visible = ctlAp.getVisible();
				//单据界面按BillOperationStatus判断,其他表单按OperationStatus判断
				//去除在当前form状态下visible无效的字段
				boolean isExit = false;
				// Bill forms are checked against the bill status and other forms against the
				// operation status. For example, a bill opened in EDIT with visible "init,new" is
				// skipped, while a status not checked here keeps the field.
				if (getView() instanceof BillView) {
					BillOperationStatus billOperationStatus = ((BillShowParameter)getView().getFormShowParameter()).getBillStatus();
					if (billOperationStatus == BillOperationStatus.ADDNEW && !StringUtils.contains(visible, "new")) {
						isExit = true;
					} else if (billOperationStatus == BillOperationStatus.EDIT && !StringUtils.contains(visible, "edit")) {
						isExit = true;
					} else if (billOperationStatus == BillOperationStatus.VIEW && !StringUtils.contains(visible, "view")) {
						isExit = true;
					} else if (billOperationStatus == BillOperationStatus.SUBMIT && !StringUtils.contains(visible, "submit")) {
						isExit = true;
					} else if (billOperationStatus == BillOperationStatus.AUDIT && !StringUtils.contains(visible, "audit")) {
						isExit = true;
					}
				} else {
					OperationStatus operationStatus = getView().getFormShowParameter().getStatus();
					if (operationStatus == OperationStatus.ADDNEW && !StringUtils.contains(visible, "new")) {
						isExit = true;
					} else if (operationStatus == OperationStatus.EDIT && !StringUtils.contains(visible, "edit")) {
						isExit = true;
					} else if (operationStatus == OperationStatus.VIEW && !StringUtils.contains(visible, "view")) {
						isExit = true;
					}
				}
				if (isExit) {
					continue;
				}
				LocaleString name = ctlAp.getName();
				String textAlign = ctlAp.getTextAlign();
				String key = ctlAp.getKey();
				// Width defaults to 0. Otherwise the first non-blank value without "%" is used,
				// with "px" removed and the decimals cut off: "120.5px" becomes "120.5", then
				// "120", then 120. Which value comes first follows the iteration order of the map
				// that getWidth returns.
				int width = 0;
				if (ctlAp.getWidth() != null) {
					//只取第一个单位为px的宽度配置,单位为%的忽略
					for (Map.Entry<String, String> entry : ctlAp.getWidth().entrySet()) {
						if (StringUtils.isNotBlank(entry.getValue()) && !entry.getValue().contains("%")) {
							width = Integer.parseInt(entry.getValue().replace("px","").split("\\.")[0]);
							break;
						}
					}
				}
				GridConfigurationRow bean = new GridConfigurationRow(name,width,textAlign,key);
				currentFields.add(bean);
			}
		}
		return currentFields;
	}


	/**
	 * Dynamic entries are built from the list that getBillListFields returns for the view. The
	 * view passed in is used to find the grids and to bind the new controls, and the method
	 * returns the design-time items of every built entry.
	 */
	public List<ControlAp<?>> createController(IFormView view) {
		List<WfBillListField> fieldsList = WfManualUtil.getBillListFields(getView());
		List<ControlAp<?>> list = new ArrayList<>();
		for (int i = 0; i < fieldsList.size(); i++){
			WfBillListField billListField = fieldsList.get(i);
			// Element i gets an EntryAp keyed entryKeys[i], and the matching grid is then fetched
			// by the same key and cast to EntryGrid.
			EntryAp dynamicEntryAp = CreateEntryUtil.createDynamicEntryAp(entryKeys[i], billListField);
			EntryGrid entryGrid = (EntryGrid)view.getControl(entryKeys[i]);
			//构建动态分录的运行时控件,并把其中的字段控件加入分录表格
			List<Control> fieldEdits = ((Container)dynamicEntryAp.buildRuntimeControl()).getItems();
			for (Control fieldEdit : fieldEdits){
				fieldEdit.setView(view);
				entryGrid.getItems().add(fieldEdit);
			}
			// The design-time items go back to getFieldApInfo, which matches them by parent id to
			// the EntryAp built here.
			List<ControlAp<?>> items = dynamicEntryAp.getItems();
			list.addAll(items);
		}
		return list;
	}

	//根据核销类别构建各单据分录的显示字段,并写入表单自定义参数billListFields
	public List<WfBillListField> init(String wfTypeNumber, FormShowParameter formShowParameter) {
		// Loads the write-off type with the given number from the cache; if none is found, a
		// KDException with a localized message stops the setup.
		QFilter qFilter = new QFilter("number", "=", wfTypeNumber);
		Map<Object, DynamicObject> writeoffTypeMap  = BusinessDataServiceHelper.loadFromCache("msmod_writeofftype",qFilter.toArray());
		if(CollectionUtils.isEmpty(writeoffTypeMap)){
			throw new KDException(ResManager.LoadKDString("核销类别不存在,请先输入核销类别参数","bos-ext-scmc"));
		}
		// Only the first loaded type is used, even if several match the number.
		List<DynamicObject> wfTypeList = new ArrayList<>(writeoffTypeMap.values());
		String formId = formShowParameter.getFormId();
		DynamicObjectCollection wfBills = wfTypeList.get(0).getDynamicObjectCollection("writeoffbillentry");
		List<WfBillListField> fieldsList = new ArrayList<>();
		// Per-bill settings are kept in one flat map under keys built from the bill's alias, e.g.
		// for alias "x": "xmainField", "xassisField" and "xsuffix".
		Map<String, Object> map = new HashMap<>(16);
		for (int i = 0; i < wfBills.size(); i++) {
			DynamicObject wfBill = wfBills.get(i);
			wfBill.getString("writeoffbillnumber");
			String alias = wfBill.getString("alias");
			DynamicObjectCollection wfFieldSubentry = wfBill.getDynamicObjectCollection("wffieldsubentry");
			List<String> assisFields = new ArrayList<>(4);
			for (DynamicObject subEntry : wfFieldSubentry) {
				String wfFieldKey = subEntry.getString("writeofffieldkey");
				boolean wfCalcField = subEntry.getBoolean("writeoffcalcfield");
				String valueMethod = subEntry.getString("valuemethod");
				// A calculation field sets the bill's main field, and a later one overwrites an
				// earlier one. Value methods "B" and "C" store the "curwfdata" marker, which
				// buildProp handles as a decimal column. Any other method stores the last segment
				// of the field path, e.g. "entry.qty" becomes "qty".
				if (wfCalcField) {
					//主要字段
					if ("B".equals(valueMethod) || "C".equals(valueMethod)) {
						map.put(alias + "mainField" , "curwfdata");
					} else {
						//取字段路径的最后一段
						String[] split = wfFieldKey.split("\\.");
						if (split.length > 1) {
							map.put(alias + "mainField" , split[split.length - 1]);
						} else {
							map.put(alias + "mainField" , wfFieldKey);
						}
					}
				} else {
					//辅助字段
					assisFields.add(wfFieldKey);
				}
			}
			map.put(alias + "assisField" , assisFields);
			// The row's position gives the suffix, so the first three rows get "_a", "_b" and
			// "_c".
			map.put(alias + "suffix" , entrySuffix[i]);
		}

		// Only an enabled field configuration for this type is read. Without one, the method
		// returns an empty list and does not set the custom parameter.
		QFilter filter = new QFilter("writeofftype.number", "=", wfTypeNumber);
		filter.and("enable", "=", true);
		DynamicObject fieldConfs = BusinessDataServiceHelper.loadSingleFromCache("msmod_wfmanual_fieldconf", filter.toArray());
		if (fieldConfs == null){
			return fieldsList;
		}
		DynamicObjectCollection entryEntity = fieldConfs.getDynamicObjectCollection("entryentity");
		for (DynamicObject entry : entryEntity) {
			WfBillListField billListField = new WfBillListField();
			billListField.setFormId(formId);
			//单据字段
			List<Map<String, Object>> fieldListTwo = new ArrayList<>(16);
			//源单单据编码
			DynamicObject wfbill = entry.getDynamicObject("wfbill");
			String number = wfbill.getString("writeoffbillnumber");
			// Bill settings are then looked up by this "falias" value, which must equal the
			// "alias" used when the map was filled. Otherwise the main field is null and no field
			// becomes the main one.
			String alias = wfbill.getString("falias");
			billListField.setBillType(number);
			Map<String,Object> mainItem=new HashMap<>(4);
			//遍历字段
			DynamicObjectCollection subEntryEntity = entry.getDynamicObjectCollection("subentryentity");

			for (DynamicObject subEntry : subEntryEntity)
			{
				//字段注册
				Map<String,Object> item =new HashMap<>(4);
				boolean checkBox = subEntry.getBoolean("showcolumn");
				String fieldKey = subEntry.getString("fieldkey");
				String fieldName = subEntry.getString("fieldname");
				String mainField = (String) map.get(alias + "mainField");
				// The main field is always placed after the other fields, whatever its showcolumn
				// flag says. Any other field is added only when showcolumn is set, and each gets
				// the key plus suffix as its name and the plain key as fieldInitName.
				if (fieldKey.equals(mainField)) {
					mainItem.put("fieldName",fieldKey + map.get(alias+"suffix") );
					mainItem.put("fieldInitName",fieldKey );
					mainItem.put("fieldCaption",fieldName);
				} else {
					if (checkBox){
						item.put("fieldName",fieldKey + map.get(alias+"suffix") );
						item.put("fieldInitName",fieldKey );
						item.put("fieldCaption",fieldName);
						fieldListTwo.add(item);
					}
				}
			}
			//主要字段最后一列显示
			fieldListTwo.add(mainItem);
			//追加本次核销数据字段
			String mainField = (String) map.get(alias + "mainField");
			// Adds a current write-off column after the main field. For main field "qty" in the
			// first grid, the name is "qty_cur_a" and fieldInitName stays "qty". The "curwfdata"
			// marker also sets isformula to "true".
			Map<String,Object> item =new HashMap<>(4);
			item.put("fieldName",mainField + "_cur" + map.get(alias + "suffix"));
			item.put("fieldInitName",mainField);
			item.put("fieldCaption", "本次核销数据");
			if ("curwfdata".equals(mainField)){
				item.put("isformula","true");
			}
			fieldListTwo.add(item);
			billListField.setFields(fieldListTwo);
			fieldsList.add(billListField);
		}
		// The list is serialized with fastjson so it can travel in the form's custom parameters.
		String billListFields = JSONObject.toJSONString(fieldsList);
		formShowParameter.setCustomParam("billListFields",billListFields);
		return fieldsList;
	}


	/**
	 * Registers each element's fields on entry type entryKeys[i] of the new main type, using the
	 * entity type of the source bill named by getBillType to learn each field's kind. It runs over
	 * the list from WfManualUtil.getBillListFields for the view.
	 */
	public void registDynamicProps(MainEntityType newMainType) {
		List<WfBillListField> fieldsList = WfManualUtil.getBillListFields(getView());
		for (int i = 0; i < fieldsList.size(); i++) {
			WfBillListField billListField = fieldsList.get(i);
			EntryType entryType = (EntryType)newMainType.getAllEntities().get(entryKeys[i]);
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billListField.getBillType());
			List<Map<String, Object>> fields = billListField.getFields();
			for (Map<String, Object> field : fields) {
				buildProp(entryType,dataEntityType,field);
			}
		}
	}


	/**
	 * Field kind is taken from the source bill property named fieldInitName, while the new
	 * property takes the suffixed fieldName and the caption. "curwfdata" always becomes a decimal.
	 * A missing property, or one with an empty alias, is skipped.
	 */
	private void buildProp(EntryType entryType, MainEntityType dataEntityType, Map<String, Object> field) {
		String billField = (String)field.get("fieldInitName");
		logger.info("注册prop字段:" + billField);
		if ("curwfdata".equals(billField)) {
			addMainFieldProp(entryType,field);
			return;
		}
		IDataEntityProperty property = dataEntityType.findProperty(billField);
		if (null == property || org.apache.commons.lang3.StringUtils.isEmpty(property.getAlias())){
			return;
		}
		// A basedata field needs two properties: a long reference-id property named fieldName plus
		// "_id", and a basedata property that points at the same base entity and names that id
		// property. It is the only kind left stored, keeping the source alias, and nothing is
		// registered if the base entity id is null.
		if (property instanceof BasedataProp){
			BasedataProp basedataProperty = (BasedataProp) property;
			String alias = basedataProperty.getAlias();
			DynamicSimpleProperty pRefId = new LongProp(true);
			pRefId.setPrimaryKey(false);
			pRefId.setName(field.get("fieldName") + "_id");
			BasedataProp basedataProp = new BasedataProp();
			basedataProp.setName((String) field.get("fieldName"));
			basedataProp.setDisplayName(new LocaleString((String) field.get("fieldCaption")));
			basedataProp.setDbIgnore(false);
			basedataProp.setAlias(alias);
			String baseEntityId = basedataProperty.getBaseEntityId();
			if (baseEntityId == null){
				return;
			}
			logger.info("基础资料registDynamicProps:" + baseEntityId);
			basedataProp.setBaseEntityId(baseEntityId);
			EntityType entityType = EntityMetadataCache.getDataEntityType(baseEntityId);
			basedataProp.setComplexType(entityType);
			basedataProp.setRefIdProp(pRefId);
			basedataProp.setRefIdPropName(field.get("fieldName") + "_id");
			entryType.registerSimpleProperty(pRefId);
			entryType.registerComplexProperty(basedataProp);
		}else if (property instanceof ComboProp){
			// Combo, boolean, date, date-time, time and decimal fields are copied by kind as
			// unstored properties with an empty alias; any other kind falls back to a text
			// property.
			ComboProp comboProp = new ComboProp();
			comboProp.setName((String) field.get("fieldName"));
			comboProp.setDisplayName(new LocaleString((String) field.get("fieldCaption")));
			comboProp.setDbIgnore(true);
			comboProp.setAlias("");
			entryType.registerSimpleProperty(comboProp);
		}else if (property instanceof BooleanProp){
			BooleanProp booleanProp = new BooleanProp();
			booleanProp.setName((String) field.get("fieldName"));
			booleanProp.setDisplayName(new LocaleString((String) field.get("fieldCaption")));
			booleanProp.setDbIgnore(true);
			booleanProp.setAlias("");
			entryType.registerSimpleProperty(booleanProp);
		}else if (property instanceof DateProp){
			DateProp dateProp = new DateProp();
			dateProp.setName((String) field.get("fieldName"));
			dateProp.setDisplayName(new LocaleString((String) field.get("fieldCaption")));
			dateProp.setDbIgnore(true);
			dateProp.setAlias("");
			entryType.registerSimpleProperty(dateProp);
		}else if (property instanceof DateTimeProp){
			DateTimeProp dateTimeProp = new DateTimeProp();
			dateTimeProp.setName((String) field.get("fieldName"));
			dateTimeProp.setDisplayName(new LocaleString((String) field.get("fieldCaption")));
			dateTimeProp.setDbIgnore(true);
			dateTimeProp.setAlias("");
			entryType.registerSimpleProperty(dateTimeProp);
		}else if (property instanceof TimeProp){
			TimeProp timeProp = new TimeProp();
			timeProp.setName((String) field.get("fieldName"));
			timeProp.setDisplayName(new LocaleString((String) field.get("fieldCaption")));
			timeProp.setDbIgnore(true);
			timeProp.setAlias("");
			entryType.registerSimpleProperty(timeProp);
		}else if (property instanceof DecimalProp){
			DecimalProp decimalProp = new DecimalProp();
			decimalProp.setName((String) field.get("fieldName"));
			decimalProp.setDisplayName(new LocaleString((String) field.get("fieldCaption")));
			decimalProp.setDbIgnore(true);
			decimalProp.setAlias("");
			entryType.registerSimpleProperty(decimalProp);
		}else{
			TextProp textProp = new TextProp();
			textProp.setName((String) field.get("fieldName"));
			textProp.setDisplayName(new LocaleString((String) field.get("fieldCaption")));
			textProp.setDbIgnore(true);
			textProp.setAlias("");
			entryType.registerSimpleProperty(textProp);
		}
	}

	/**
	 * The "curwfdata" column is registered as an unstored decimal property under the field's
	 * suffixed name and caption.
	 */
	private void addMainFieldProp(EntryType entryType, Map<String, Object> field) {
		DecimalProp decimalProp = new DecimalProp();
		decimalProp.setName((String) field.get("fieldName"));
		decimalProp.setDisplayName(new LocaleString((String) field.get("fieldCaption")));
		decimalProp.setDbIgnore(true);
		decimalProp.setAlias("");
		entryType.registerSimpleProperty(decimalProp);
	}

	/**
	 * Acts only when the control being requested has this field's suffixed name. The edit control
	 * is chosen by the property type on the view's current entity type, so registDynamicProps must
	 * have run for that key first; with no such property, no control is set.
	 */
	public void buildPropTwo(String entryKey, Map<String, Object> field, OnGetControlArgs e) {
		String fieldName = (String) field.get("fieldName");
		if (!e.getKey().equals(fieldName)) {
			return;
		}
		System.out.println("注册字段:" + fieldName + "分录:" + entryKey);
		Map<String, IDataEntityProperty> allFields = getView().getModel().getDataEntityType().getAllFields();
		IDataEntityProperty property = allFields.get(fieldName);
		if (null == property){
			return;
		}
		if (property instanceof BasedataProp){
			// The basedata and combo edits take their key from the field map and the others from
			// the event, but these are the same value because of the key check above.
			BasedataEdit basedataEdit = new BasedataEdit() ;
			basedataEdit.setKey((String) field.get("fieldName"));
			basedataEdit.setView(getView());
			basedataEdit.setEntryKey(entryKey);
			e.setControl(basedataEdit);
		}else if (property instanceof ComboProp){
			ComboEdit comboEdit = new ComboEdit();
			comboEdit.setKey((String) field.get("fieldName"));
			comboEdit.setView(getView());
			comboEdit.setEntryKey(entryKey);
			e.setControl(comboEdit);
		}else if (property instanceof BooleanProp){
			FieldEdit fieldEdit = new FieldEdit();
			fieldEdit.setKey(e.getKey());
			fieldEdit.setEntryKey(entryKey);
			fieldEdit.setView(getView());
			e.setControl(fieldEdit);
		}else if (property instanceof DateProp){
			DateEdit dateEdit = new DateEdit();
			dateEdit.setKey(e.getKey());
			dateEdit.setEntryKey(entryKey);
			dateEdit.setView(getView());
			e.setControl(dateEdit);
		}else if (property instanceof DateTimeProp){
			DateTimeEdit dateTimeEdit = new DateTimeEdit();
			dateTimeEdit.setKey(e.getKey());
			dateTimeEdit.setEntryKey(entryKey);
			dateTimeEdit.setView(getView());
			e.setControl(dateTimeEdit);
		}else if (property instanceof TimeProp){
			TimeEdit timeEdit = new TimeEdit();
			timeEdit.setKey(e.getKey());
			timeEdit.setEntryKey(entryKey);
			timeEdit.setView(getView());
			e.setControl(timeEdit);
		}else if (property instanceof DecimalProp){
			DecimalEdit decimalEdit = new DecimalEdit();
			decimalEdit.setKey(e.getKey());
			decimalEdit.setEntryKey(entryKey);
			decimalEdit.setView(getView());
			e.setControl(decimalEdit);
		}else{
			TextEdit textEdit = new TextEdit();
			textEdit.setKey(e.getKey());
			textEdit.setEntryKey(entryKey);
			textEdit.setView(getView());
			e.setControl(textEdit);

		}
	}

	/**
	 * Supplies a decimal edit for the requested key within the given entry, in the same way as the
	 * decimal case of buildPropTwo.
	 */
	private void addMainFieldController(String entryKey, OnGetControlArgs e) {
		DecimalEdit decimalEdit = new DecimalEdit();
		decimalEdit.setKey(e.getKey());
		decimalEdit.setEntryKey(entryKey);
		decimalEdit.setView(getView());
		e.setControl(decimalEdit);
	}


	public IFormView getView() {
		return view;
	}

	public void setView(IFormView view) {
		this.view = view;
	}
}
