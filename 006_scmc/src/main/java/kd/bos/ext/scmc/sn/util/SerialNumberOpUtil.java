/*
 * Opens a serial-number form for one selected row of a saved bill. The form is for viewing,
 * entering or importing serial numbers, chosen by the action key. First, the first enabled
 * configuration whose bill filter accepts the bill is found. Its column names give the material
 * inventory info, unit, quantity, inventory org and lot number, which are passed to a modal form
 * as custom parameters. Column names are trimmed by getPureKey, and their values are read from the
 * header or the entry by getValueByName. When viewing, a serial number already typed into the row
 * is written to the sbs_billsnrelation record before that record's id is looked up.
 */
package kd.bos.ext.scmc.sn.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.QtyProp;
import kd.bos.ext.scmc.sn.operate.ImportSerialNumberCallBack;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 序列号方法类
 *
 */
public class SerialNumberOpUtil {

	/**
	 * Field key used twice: to find the row's batch-entry serial field in the bill metadata and to
	 * read its value from the selected row.
	 */
	private static final String SERIALNUM = "serialnumber";

	/**
	 * 处理序列号书录逻辑
	 * 
	 * @param view      当前单据视图
	 * @param entryName 序列号录入分录标识
	 * @param itemKey   操作事件
	 */
	public static void handleSNNumber(IFormView view, String entryName, String itemKey) {
		// 分录标识为空
		if (StringUtils.isEmpty(entryName)) {
			view.showTipNotification(
					ResManager.loadKDString("请配置操作分录。", "SerialNumberOpUtil_1", "bos-ext-scmc", new Object[0]));
			return;
		}
		IDataModel model = view.getModel();
		DynamicObject bill = model.getDataEntity();
		Long pkValue = (Long) bill.getPkValue();
		MainEntityType billEntity = model.getDataEntityType();
		String billType = billEntity.getName();
		// 当前选择行
		int[] selectRows = ((EntryGrid) view.getControl(entryName)).getSelectRows();
		// 当前选择行仅能有一行
		if (selectRows.length != 1) {
			// Exactly one selected row is required, because every later lookup is keyed by that
			// one entry id.
			view.showTipNotification(
					ResManager.loadKDString("请选择一行数据。", "SerialNumberOpUtil_0", "bos-ext-scmc", new Object[0]));
			return;
		}
		// The grid's selected index is used directly as the index into the model's entry
		// collection.
		DynamicObject entry = model.getEntryEntity(entryName).get(selectRows[0]);
		Object entryId = entry.getPkValue();
		// 当前单据在数据库中不存在
		if (pkValue == null || pkValue.equals(0L) || !QueryServiceHelper.exists(billType, pkValue)) {
			// The bill must already exist in the database, because the configuration match and the
			// relation lookup both query it by id; a null or zero id stops here without a query.
			view.showTipNotification(
					ResManager.loadKDString("当前单据未保存，无法处理序列号。", "SerialNumberOpUtil_3", "bos-ext-scmc", new Object[0]));
			return;
		}
		// 分录行未保存无id或删除
		if (entryId == null || entryId.equals(0L)) {
			// A row without an id cannot be linked to a sbs_billsnrelation record, which is keyed
			// by entry id.
			view.showTipNotification(
					ResManager.loadKDString("当前分录未保存，无法处理序列号。", "SerialNumberOpUtil_14", "bos-ext-scmc", new Object[0]));
			return;
		}
		// Configurations are tried in ascending id order, and the first one whose bill filter
		// accepts this bill is used.
		DynamicObject cfg = getSNBillConfigByBillId(billType, entryName, pkValue);
		// 获取序列号配置方案，配置方案需正常启用状态
		if (cfg == null) {
			view.showTipNotification(ResManager.loadKDString("未获取到符合条件的序列号服务配置，请检查。", "SerialNumberOpUtil_4",
					"bos-ext-scmc", new Object[0]));
			return;
		}

		// Configured columns may carry an entry prefix; for example "billentry.material" becomes
		// "material" so it can be read directly from the row.
		String materialInvCol = getPureKey(cfg.getString("materialcol"));
		String materialCol = getPureKey(cfg.getString("materialmastercol"));
		String invOrgCol = getPureKey(cfg.getString("invorgcol"));
		String qtyCol = getPureKey(cfg.getString("snbaseqtycol"));
		// The unit column is not configured; it is taken from the related unit of the configured
		// quantity field.
		String unitCol = getSerialUnitKey(billEntity, entryName, qtyCol);
		DynamicObject materialInvInfo = null;
		DynamicObject invOrgInfo = null;
		// 配置了物料
		if (StringUtils.isNotEmpty(materialInvCol)) {
			// A configured material inventory column takes precedence, and the master-material
			// column is then ignored.
			materialInvInfo = entry.getDynamicObject(materialInvCol);
			// 单据未选物料
			if (materialInvInfo == null) {
				view.showTipNotification(ResManager.loadKDString("当前物料为空，请先选择物料。", "SerialNumberOpUtil_5",
						"bos-ext-scmc", new Object[0]));
				return;
			}
		} else if (StringUtils.isNotEmpty(materialCol)) {
			// Master-material path: the row holds only the material master, so the matching
			// inventory info is queried below.
			DynamicObject materialInfo = entry.getDynamicObject(materialCol);
			// 单据未选物料
			if (materialInfo == null) {
				view.showTipNotification(ResManager.loadKDString("当前物料为空，请先选择物料。", "SerialNumberOpUtil_5",
						"bos-ext-scmc", new Object[0]));
				return;
			}
			// Only inventory info of this master that has serial management enabled can match.
			QFilter qFilter = new QFilter("masterid", "=", materialInfo.getPkValue())
					.and("enableserial", "=", true);
			if (StringUtils.isNotEmpty(invOrgCol)) {
				// The org is read through getValueByName, so a dotted column is read from the row
				// and a plain one from the header.
				invOrgInfo = (DynamicObject) getValueByName(bill, entry, invOrgCol);
				if (invOrgInfo != null) {
					// When the org value is empty, no org restriction is added and any
					// serial-enabled inventory info of the master may be returned.
					qFilter.and(BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo",
							(Long) invOrgInfo.getPkValue()));
				}
			}
			// Returns a single cached record, or null when nothing matches the filter.
			materialInvInfo = BusinessDataServiceHelper.loadSingleFromCache("bd_materialinventoryinfo",
					qFilter.toArray());
			// 根据物料和库存组织获取物料库存信息
			if (materialInvInfo == null) {
				view.showTipNotification(ResManager.loadKDString(
						"根据物料和库存组织，未获取到启用序列号管理的物料库存信息，无法处理序列号。", "SerialNumberOpUtil_6", "bos-ext-scmc", new Object[0]));
				return;
			}
		}
		// 获取计量单位
		DynamicObject unit = entry.getDynamicObject(unitCol);
		// 获取数量
		BigDecimal qty = entry.getBigDecimal(qtyCol);
		// 判断物料库存信息是否启用序列号管理
		if (!isEnableSerial(materialInvInfo)) {
			// When neither material column is configured, materialInvInfo stays null,
			// isEnableSerial returns false and this message is shown.
			view.showTipNotification(
					ResManager.loadKDString("当前物料未启用序列号管理，无法处理序列号。", "SerialNumberOpUtil_7", "bos-ext-scmc", new Object[0]));
			return;
		}
		// 判断计量单位是否为空
		if (unit == null) {
			// Unit is checked only after the material, so a row missing both reports the material
			// problem first.
			view.showTipNotification(
					ResManager.loadKDString("当前计量单位为空，请先选择计量单位。", "SerialNumberOpUtil_8", "bos-ext-scmc", new Object[0]));
			return;
		}

		// 获取序列号书录里的库存组织和批次号
		DynamicObjectCollection snMainEntries = cfg.getDynamicObjectCollection("snmainfentry");
		// Only the invorg and lotnumber mappings matter here; if several rows map the same target,
		// the last one read wins.
		String createOrgCol = null;
		String lotNumCol = null;
		// The source column names are kept unstripped so getValueByName can still tell header from
		// entry by the dot.
		for (DynamicObject snMainEntry : snMainEntries) {
			String snMainCol = snMainEntry.getString("snmainfcol");
			if ("invorg".equals(snMainCol)) {
				createOrgCol = snMainEntry.getString("snmainfsrcbillcol");
			} else if ("lotnumber".equals(snMainCol)) {
				lotNumCol = snMainEntry.getString("snmainfsrcbillcol");
			}
		}
		DynamicObject createOrgInfo = null;
		String lotNum = null;
		if (!StringUtils.isEmpty(createOrgCol)) {
			// The value is cast to DynamicObject, so the configured column must be a reference
			// field.
			createOrgInfo = (DynamicObject) getValueByName(bill, entry, createOrgCol);
		}
		if (!StringUtils.isEmpty(lotNumCol)) {
			lotNum = (String) getValueByName(bill, entry, lotNumCol);
		}

		// 认入序列号参数
		Map<String, Object> param = new HashMap<>();
		// These keys are the custom parameters read by the opened serial-number forms.
		param.put("material", materialInvInfo.getPkValue());
		param.put("unit", unit.getPkValue());
		// intValue drops any fraction; for example 3.7 becomes 3.
		param.put("qty", qty.intValue());
		param.put("billid", pkValue);
		param.put("billtype", billType);
		param.put("entryid", entryId);
		param.put("entrykey", entryName);
		param.put("invorg", createOrgInfo != null ? createOrgInfo.getPkValue() : null);
		// Warehouse and location are always passed empty from here.
		param.put("curwarehous", null);
		param.put("curlocation", null);
		param.put("lotnumber", lotNum);

		Object billSnRelationId;

		// 当前单据收否新增
		boolean isFromDataBase = bill.getDataEntityState().getFromDatabase();
		// 下游单据新建未保存引用上游序列号
		if (!isFromDataBase && "checksnnumber".equals(itemKey)) {
			// 上游序列号关系Id
			billSnRelationId = getUpSnRelationId(billType, entryName, bill, entry);
			// The id may be null when no source row or no upstream relation is found; the form
			// then opens without one.
			param.put("billsnrelationid", billSnRelationId);
		} else {
			// 当前物料明细资产序列号字段标识
			IDataEntityProperty property = billEntity.findProperty(SERIALNUM);
			// 当前物料明细存在批量录入序列号字段
			if (property != null && property.getParent() != null && entryName.equals(property.getParent().getName())) {
				// 获取物料明细序列号值
				String serialnumber = entry.getString(SERIALNUM);
				// 当前物料存在序列号
				if (!StringUtils.isBlank(serialnumber)) {
					// For enter and import, a serial already in the row's own field blocks the
					// action, so the two input paths are not used together.
					if ("entersnnumber".equals(itemKey) || "importsnnumber".equals(itemKey)) {
						view.showTipNotification(ResManager.loadKDString("序列号已在物料明细中录入，请勿重复录入/导入。",
								"SerialNumberOpUtil_9", "bos-ext-scmc", new Object[0]));
						return;
					} else if ("checksnnumber".equals(itemKey)) {
						// Builds one serial detail from the row's value, keyed by detail field
						// names.
						Map<String, Object> serial = new HashMap<>(2);
						serial.put("snnumber", serialnumber);
						// Reuses the org loaded on the master-material path. Otherwise it reads
						// invOrgCol, or stays null when that column is not configured.
						serial.put("invorg", invOrgInfo != null || StringUtils.isEmpty(invOrgCol) ? invOrgInfo
								: getValueByName(bill, entry, invOrgCol));
						// Maps this row's entry id to its single serial, as
						// quickFullInputSerialNumber expects.
						Map<Long, List<Map<String, Object>>> allEntrySerials = Collections
								.singletonMap((Long) entryId, Collections.singletonList(serial));
						// Runs before the relation query below, so a relation record created here
						// is found and opened.
						quickFullInputSerialNumber(billType, pkValue, entryName, allEntrySerials);
					}
				}
			}
			// 获取序列号关系Id
			QFilter filter = new QFilter("billtype", "=", billType).and("entrykey", "=", entryName)
					.and("billid", "=", pkValue).and("entryid", "=", entryId);

			// The relation record is matched on bill type, entry key, bill id and entry id
			// together.
			DynamicObject billSNRelation = QueryServiceHelper.queryOne("sbs_billsnrelation", "id", filter.toArray());
			// 获取当前判断条件下的序列号主键id
			if (billSNRelation != null) {
				// With no record, the key stays absent and the entry form opens on a new record.
				billSnRelationId = billSNRelation.get("id");
				param.put("billsnrelationid", billSnRelationId);
			}
		}
		// 打开序列号维护页面
		showSerialNumberPage(view, itemKey, param);
	}

	/**
	 * Looks up the entry's fields by entry name, casts the quantity field to QtyProp and returns
	 * the key of its related unit field.
	 */
	public static String getSerialUnitKey(MainEntityType billtypeEntity, String entrytype, String serialQtyKey) {
		Map<String, IDataEntityProperty> allEntryFields = billtypeEntity
				.getAllEntities().get(entrytype).getFields();
		QtyProp serialQtyProp = (QtyProp) allEntryFields.get(serialQtyKey);
		return serialQtyProp.getRelatedUnit();
	}

	/**
	 * 判断物料是否开启序列号
	 * 
	 * @param material 物料库存信息
	 */
	private static boolean isEnableSerial(DynamicObject material) {
		// A null inventory info counts as not enabled, so callers need no separate null check.
		if (material == null) {
			return false;
		}
		return material.getBoolean("enableserial");
	}

	/**
	 * 获取上游序列号id
	 */
	private static Object getUpSnRelationId(String billType, String entryName, DynamicObject bill,
			DynamicObject entry) {
		// 上游序列关系查询
		OperateOption operateOption = OperateOption.create();
		// Sets the botp_track_only_dirt_link variable for the source-row lookup below.
		operateOption.setVariableValue("botp_track_only_dirt_link", "true");
		// 查找源单行
		List<BFRow> bfRows = BFTrackerServiceHelper.loadSourceRowIds(billType, entryName,
				new Long[] { bill.getLong("id") }, new Long[] { entry.getLong("id") }, operateOption);
		// Only the first returned row's source entry id is used; with several source rows, the
		// rest are ignored.
		Long sourceEntryID = null;
		if (bfRows != null && !bfRows.isEmpty()) {
			for (BFRow bfRow : bfRows) {
				sourceEntryID = bfRow.getSId().getEntryId();
				break;
			}
		}
		Object billSnRelationId = null;
		if (sourceEntryID != null) {
			// The upstream relation is matched on source entry id alone.
			QFilter filter = new QFilter("entryid", "=", sourceEntryID);
			DynamicObject billSNRelation = QueryServiceHelper.queryOne("sbs_billsnrelation", "id", filter.toArray());
			// 获取当前判断条件下的序列号主键id
			if (billSNRelation != null) {
				billSnRelationId = billSNRelation.get("id");
			}
		}
		return billSnRelationId;
	}

	/**
	 * 快速全量录入序列号数据
	 * 
	 * @param allEntrySerials 按分录id分组的序列号数据
	 */
	private static void quickFullInputSerialNumber(String billType, Long billId, String entryName,
			Map<Long, List<Map<String, Object>>> allEntrySerials) {
		// 查询序列号关系信息
		QFilter filter = new QFilter("billtype", "=", billType).and("entrykey", "=", entryName)
				.and("billid", "=", billId).and("entryid", "in", allEntrySerials.keySet());
		// Loads the relation keys and the detail columns that are rewritten below.
		String selector = "entryid,billtype,entrykey,billid,entryentity.handlestatus,entryentity.seq,entryentity.snnumber,entryentity.invorg";
		DynamicObject[] billSNRelationsById = BusinessDataServiceHelper.load("sbs_billsnrelation", selector,
				filter.toArray());
		// Relations are indexed by entry id so each row in allEntrySerials finds its existing
		// record; ids with no record get a new one.
		Map<Long, DynamicObject> billSNRelationsByEntryId = new HashMap<>(billSNRelationsById.length);
		for (DynamicObject billSNRelation : billSNRelationsById) {
			Long entryId = billSNRelation.getLong("entryid");
			billSNRelationsByEntryId.put(entryId, billSNRelation);
		}

		// 录入序列号数据
		List<DynamicObject> billSNRelationsForSave = new ArrayList<>(allEntrySerials.size());
		for (Entry<Long, List<Map<String, Object>>> entrySerials : allEntrySerials.entrySet()) {
			Long entryId = entrySerials.getKey();
			List<Map<String, Object>> serialList = entrySerials.getValue();
			// 序列号基础信息
			DynamicObject billSNRelation = billSNRelationsByEntryId.get(entryId);
			if (billSNRelation == null) {
				// A new relation record is given the four key fields that later lookups filter on.
				billSNRelation = BusinessDataServiceHelper.newDynamicObject("sbs_billsnrelation");
				billSNRelation.set("billtype", billType);
				billSNRelation.set("entrykey", entryName);
				billSNRelation.set("billid", billId);
				billSNRelation.set("entryid", entryId);
			}
			DynamicObjectCollection entryEntity = billSNRelation.getDynamicObjectCollection("entryentity");
			if (entryEntity.size() > 0) {
				// Existing details are cleared, so the given list fully replaces the row's serial
				// numbers.
				entryEntity.clear();
			}
			// seq runs from 1; for example, two serials get seq 1 and 2.
			for (int i = 1; i <= serialList.size(); i++) {
				Map<String, Object> serial = serialList.get(i - 1);
				// 序列号明细
				DynamicObject singleSn = entryEntity.addNew();
				// Every written detail starts with handlestatus "A".
				singleSn.set("handlestatus", "A");
				singleSn.set("seq", i);
				// 写入序列号数据中的其余字段
				for (Entry<String, Object> serialItem : serial.entrySet()) {
					singleSn.set(serialItem.getKey(), serialItem.getValue());
				}
			}
			billSNRelationsForSave.add(billSNRelation);
		}
		// 序列号保存
		if (!billSNRelationsForSave.isEmpty()) {
			// All changed relation records are saved in one call, and only when at least one was
			// built.
			SaveServiceHelper.save(billSNRelationsForSave.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * Gives the configured quantity column without prefix, or defaultQtyKey when no enabled
	 * configuration accepts the bill.
	 */
	private static String getSerialQtyKey(String billtype, String entrytype, Long billid, String defaultQtyKey) {
		DynamicObject cfg = getSNBillConfigByBillId(billtype, entrytype, billid);
		if (cfg != null) {
			return getPureKey(cfg.getString("snbaseqtycol"));
		}
		return defaultQtyKey;
	}

	/**
	 * 46 is the character code of '.'. Null, empty or undotted keys are returned unchanged, and
	 * "a.b.c" gives "c".
	 */
	private static String getPureKey(String currentKey) {
		if (!StringUtils.isNotEmpty(currentKey) || currentKey.lastIndexOf(46) == -1)
			return currentKey;
		return currentKey.substring(currentKey.lastIndexOf('.') + 1);
	}

	/**
	 * 获取对应的序列号方案配置（单据行上获取）
	 * 
	 * @param billtype  单据类型
	 * @param entrytype 分录标识
	 * @param billid    单据id
	 */
	private static DynamicObject getSNBillConfigByBillId(String billtype, String entrytype, Long billid) {
		Collection<DynamicObject> cfgs = getSNBillConfig(billtype, entrytype);
		for (DynamicObject cfg : cfgs) {
			// The bill id is combined with the configuration's own bill filter, so a configuration
			// applies only to bills it selects.
			QFilter filter = new QFilter("id", "=", billid);
			QFilter cfgFilter = parseBillFilter(cfg.getString("billfilter"), billtype);
			if (cfgFilter != null) {
				filter.and(cfgFilter);
			}
			// One matching row is enough to accept the configuration.
			DynamicObject result = QueryServiceHelper.queryOne(billtype, "id", filter.toArray());
			if (result != null) {
				return cfg;
			}
		}
		return null;
	}

	/**
	 * json转QFilter对象
	 * 
	 * @param jsonCondition 条件（json格式）
	 * @param billtype      单据类型
	 */
	private static QFilter parseBillFilter(String jsonCondition, String billtype) {
		// No filter text means no extra condition, so that configuration accepts any existing bill
		// of the type.
		if ((jsonCondition == null) || (jsonCondition.isEmpty()) || (billtype == null)) {
			return null;
		}
		// The stored filter is JSON of a FilterCondition and is built against the bill type's
		// metadata into a QFilter.
		FilterCondition condition = SerializationUtils.fromJsonString(jsonCondition,
				FilterCondition.class);
		FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(billtype), condition);
		fb.buildFilter();
		return fb.getQFilter();
	}

	/**
	 * 获取已启用的序列号单据配置，按id排序
	 * 
	 * @param billtype  单据类型
	 * @param entrytype 分录标识
	 */
	private static Collection<DynamicObject> getSNBillConfig(String billtype, String entrytype) {
		// Only enabled configurations for this bill type and entry are loaded, from cache, as a
		// map keyed by primary key.
		Map<Object, DynamicObject> cfgs = BusinessDataServiceHelper.loadFromCache("sbs_snbillconfig",
				new QFilter("srcbillobj", "=", billtype).and("srcbillentry", "=", entrytype).and("enable", "=", Boolean.TRUE)
						.toArray());
		return cfgs.values().stream().sorted(//
				(cfg1, cfg2) -> {
					// Orders by primary key, assuming Long keys; the sign of the difference
					// becomes -1, 0 or 1.
					Long result = (Long) cfg1.getPkValue() - (Long) cfg2.getPkValue();
					return result > 0L ? 1 : result < 0L ? -1 : 0;
				}).collect(Collectors.toList());
	}

	/**
	 * 打开序列号维护页面
	 * 
	 * @param view    当前页面
	 * @param itemKey 序列号操作事件
	 * @param param   打开页面需要的参数
	 */
	private static void showSerialNumberPage(IFormView view, String itemKey, Map<String, Object> param) {
		IDataModel model = view.getModel();
		// Action keys other than the three handled below do nothing.
		switch (itemKey) {
		// 序列号台账查看
		case "checksnnumber":
			showPageCheckSNNumber(view, param);
			break;
		// 序列号录入
		case "entersnnumber":
			// Entry requires billstatus "A"; other statuses only get a notice.
			if (Objects.equals("A", model.getValue("billstatus"))) {
				showPageEnterSNNumber(view, param);
			} else {
				view.showTipNotification(ResManager.loadKDString("只有单据为暂存状态才能录入序列号。", "SerialNumberOpUtil_10",
						"bos-ext-scmc", new Object[0]));
			}
			break;
		// 序列号导入
		case "importsnnumber":
			if (Objects.equals("A", model.getValue("billstatus"))) {
				// 获取上游源单是否存在序列号关联
				if (checkExistBotpSrcSeq(param)) {
					view.showTipNotification(ResManager.loadKDString("上游单据没有序列号关联时才能导入序列号。",
							"SerialNumberOpUtil_12", "bos-ext-scmc", new Object[0]));
					return;
				}
				showPageImportSNNumber(view, param);
			} else {
				view.showTipNotification(ResManager.loadKDString("只有单据为暂存状态才能导入序列号。", "SerialNumberOpUtil_11",
						"bos-ext-scmc", new Object[0]));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 判断上游单据序列号是否存在
	 * 
	 * @param param 序列号页面参数
	 */
	private static boolean checkExistBotpSrcSeq(Map<String, Object> param) {
		// Reads back the identifiers that handleSNNumber put into the parameter map.
		Long billid = (Long) param.get("billid");
		String billtype = (String) param.get("billtype");
		Long entryid = (Long) param.get("entryid");
		String entrykey = (String) param.get("entrykey");
		// True only when a relation for this exact row exists with a source bill id other than 0.
		return QueryServiceHelper.exists("sbs_billsnrelation",
				new QFilter("billtype", "=", billtype).and("billid", "=", billid)
						.and("entrykey", "=", entrykey).and("entryid", "=", entryid)
						.and("srcbillid", "!=", 0).toArray());
	}

	/**
	 * 序列号台账查看页面
	 * 
	 * @param view                   当前单据页面
	 * @param showCheckSNNumberParam 打开页面需要的参数
	 */
	private static void showPageCheckSNNumber(IFormView view, Map<String, Object> showCheckSNNumberParam) {
		FormShowParameter showParameter = new FormShowParameter();
		// Opens the sbs_checksn form modally with the collected parameters.
		showParameter.setFormId("sbs_checksn");
		showParameter.setCustomParams(showCheckSNNumberParam);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		view.showForm(showParameter);
	}

	/**
	 * 序列号录入页面
	 * 
	 * @param view                   当前单据页面
	 * @param showEnterSNNumberParam 打开页面需要的参数
	 */
	private static void showPageEnterSNNumber(IFormView view, Map<String, Object> showEnterSNNumberParam) {
		BaseShowParameter baseShowParameter = new BaseShowParameter();
		baseShowParameter
				.setCaption(ResManager.loadKDString("录入序列号", "SerialNumberOpUtil_13", "bos-ext-scmc", new Object[0]));
		// The entry form is the relation entity itself, so it edits sbs_billsnrelation records.
		baseShowParameter.setFormId("sbs_billsnrelation");
		// 存在序列号数据
		Object pkId = showEnterSNNumberParam.get("billsnrelationid");
		// With a known relation id, the existing record is opened; otherwise the form starts a new
		// one.
		if (pkId != null) {
			baseShowParameter.setPkId(pkId);
		}
		// 打开页面需要的参数
		baseShowParameter.setCustomParams(showEnterSNNumberParam);
		baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		view.showForm(baseShowParameter);
	}

	/**
	 * 导入序列号页面
	 * 
	 * @param view                    当前单据页面
	 * @param showImportSNNumberParam 打开页面需要的参数
	 */
	private static void showPageImportSNNumber(IFormView view, Map<String, Object> showImportSNNumberParam) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("sbs_importsn");
		// 打开页面需要的参数
		showParameter.setCustomParams(showImportSNNumberParam);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// When the import form closes, ImportSerialNumberCallBack receives the close event with
		// action id "sbs_importsn".
		showParameter.setCloseCallBack(
				new CloseCallBack(ImportSerialNumberCallBack.class.getName(), "sbs_importsn"));
		view.showForm(showParameter);
	}

	/**
	 * 获取单据指定列的实际值，列名含"."时取分录字段值，否则取单据头字段值
	 */
	private static Object getValueByName(DynamicObject bill, DynamicObject entry, String colName) {
		// For example, "billentry.invorg" reads "invorg" from the row, while "org" reads from the
		// bill header.
		return colName.contains(".") ? entry.get(getPureKey(colName)) : bill.get(colName);
	}
}
