/*
 * Fetches prices for the current bill form through a remote quote service and writes the returned
 * values back into header fields and entry rows. The operation parameter supplies the
 * pricing-organization field path, an optional JSON list of handler classes and a listener flag.
 * invokeOperation collects organization ids, asks the service which field paths each
 * organization's scheme needs, and works out the scheme entry and the rows to price. It then
 * builds one parameter map per row, calls the service again, and lets the handlers veto before and
 * react after the values are written. Fields such as orgSign, orgEntry, orgPosition, schemeEntry,
 * selectRows and noPriceRows are filled by helper methods in sequence and read by later steps, so
 * the calls must keep the order invokeOperation uses.
 */
package kd.bos.ext.scmc.operation.quote;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.operation.quote.events.AfterDoQuoteEventArgs;
import kd.bos.ext.scmc.operation.quote.events.BeforeDoQuoteEventArgs;
import kd.bos.ext.scmc.operation.quote.plugin.IQuoteDataHadler;
import kd.bos.ext.scmc.operation.quote.plugin.impl.QuoteDataHadler;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Runs as a form operation; pricing happens before the base operation is invoked, and most early
 * exits still fall through to the base operation.
 */
public class QuoteOp extends FormOperate implements ICloseCallBack {
	private static final String PK_PLUGINS = "plugins";
	/**
	 * Regex for a literal dot, used to split field paths such as entry.field into their segments.
	 */
	public static final String SPLIT = "\\.";
	/**
	 * Regex for a literal $$; quote result keys have two parts for header fields and four parts
	 * for entry fields, with the 1-based row seq in the third part.
	 */
	public static final String RESULT_SPLIT = "\\$\\$";
	/**
	 * Literal form of the same separator, used to rebuild a result key rather than to split one.
	 */
	public static final String REGEX_SPLIT = "$$";
	/**
	 * Last part of the per-row result key whose value decides whether an already priced row may be
	 * overwritten.
	 */
	public static final String ISCOVER_KEY = "iscover";
	/**
	 * Decoded JSON from the operation's parameter string; empty when none was configured.
	 */
	private Map<String, Object> mapParam;
	/**
	 * Zero-based row indexes of the scheme entry to price; rebuilt by setAllRows and reused when
	 * refreshing the view.
	 */
	private List<Integer> selectRows = new ArrayList<Integer>();
	/**
	 * Zero-based indexes of scheme-entry rows whose price fields are all zero or non-decimal; such
	 * rows accept quoted values even without the overwrite flag.
	 */
	private List<Integer> noPriceRows = new ArrayList<Integer>();
	private String orgPosition;// 取价组织字段在单头还是单据体
	private String orgEntry;// 取价组织分录标识
	private String orgSign;// 取价组织字段标识
	private boolean hasHeadPriceField;// 方案是否包含单头字段
	private boolean hasEntryPriceField;// 方案是否包含分录字段
	private String schemeEntry;// 业务字段所在的分录
	/**
	 * When true, values are written with model events active and no manual view refresh follows.
	 */
	private boolean islistener;
	/**
	 * These keys index the maps returned by the quote service, and the first two are also the
	 * values stored in orgPosition.
	 */
	private static String HEAD_FLAG = "header"; // header单头
	private static String ENTRY_FLAG = "entry"; // entry分录
	private static String PRICE_FLAG = "result";// result满足业务条件的价格

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
	}

	@Override
	public void initialize(Map<String, Object> params) {
		super.initialize(params);
		// The operation config nests the JSON text one level down, under the same key name
		// parameter.
		Map<String, Object> custParamObj = (Map<String, Object>) params.get("parameter");
		String paramValue = (String) custParamObj.get("parameter");
		if (StringUtils.isBlank(paramValue)) {
			mapParam = new HashMap<String, Object>();
		} else {
			mapParam = (Map<String, Object>) SerializationUtils.fromJsonString(paramValue, Map.class);
		}
	}

	@Override
	public OperationResult invokeOperation() {
		Map<String, Object> settingParam = (Map<String, Object>) mapParam.get("settingparam");
		String PluginsStr = (String) settingParam.get(PK_PLUGINS);
		String orgsign = (String) settingParam.get("orgsign");
		String islistener = (String) settingParam.get("islistener");
		// Only the exact string Y turns listener mode on; null or any other text leaves it off.
		if ("Y".equals(islistener)) {
			this.islistener = true;
		} else {
			this.islistener = false;
		}

		// Also fills orgSign, orgEntry and orgPosition, which later steps rely on; throws when no
		// organization is found.
		Set<Long> orgIds = collectOrgId(orgsign);// 获取取价组织
		/*************** 执行取价计算 ***************/

		/**** part1: 取价前准备 ***/
		Map<String, Object> quoteParam = new HashMap<String, Object>();
		quoteParam.put("auto", "0");
		// First call returns, per organization id, the header and entry field paths its scheme
		// needs as conditions and the result fields it returns.
		Map<Long, Map<String, Object>> priceMapKey = (Map<Long, Map<String, Object>>) DispatchServiceHelper
				.invokeBizService("mpscmm", "msbd", "QuoteService", "queryMapKeyIgnoreExp",
						new Object[] {orgIds.toArray(new Long[orgIds.size()]), this.getEntityType(), quoteParam });

		// Organizations whose reply has no success flag or a false one are dropped; removal
		// happens after the loop so the map is not modified while being iterated.
		List<Long> removeKey = new ArrayList<Long>(priceMapKey.size());
		priceMapKey.forEach((k, v) -> {
			if (v.get("success") == null) {
				removeKey.add(k);
			} else if (Boolean.FALSE.equals(v.get("success"))) {
				removeKey.add(k);
			}
		});

		removeKey.forEach(rk -> {
			priceMapKey.remove(rk);
		});

		// With no usable scheme the form operation still runs, just without pricing.
		if (priceMapKey.size() == 0)
			return super.invokeOperation();
		
		// 检查取价方案与业务单据中取价组织字段是否合法
		if (!checkOrgPostion(priceMapKey))
			return super.invokeOperation();

		Map<Long, List<Integer>> orgRowMap = new HashMap<Long, List<Integer>>();

		// A header organization covers every selected row; an entry organization groups rows by
		// each row's own organization.
		if (HEAD_FLAG.equals(this.orgPosition)) {
			IDataModel model = this.getView().getModel();
			DynamicObject org = (DynamicObject) model.getValue(this.orgSign);
			if (org != null)
				orgRowMap.put((Long) org.getPkValue(), selectRows);
		} else {
			buildSelectRows4Entry(orgRowMap);
		}

		if (orgRowMap.size() == 0)
			return super.invokeOperation();
		
		// 封装要传的参数
		Map<Long, List<Map<String, Object>>> propertiesMap = buildMap4Entry(priceMapKey, orgRowMap, orgIds);

		/*** part2: 取价 ***/
		Map<Long, Map<String, Object>> priceMapObj = (Map<Long, Map<String, Object>>) DispatchServiceHelper
				.invokeBizService("mpscmm", "msbd", "QuoteService", "quoteByMapIgnoreExpWithParam",
						new Object[] {propertiesMap, this.getEntityType(), quoteParam });

		
		List<Long> removeResultKey = new ArrayList<Long>(priceMapObj.size());
		priceMapObj.forEach((k, v) -> {
			if (v.get("success") == null) {
				removeResultKey.add(k);
			} else if (Boolean.FALSE.equals(v.get("success"))) {
				removeResultKey.add(k);
			}
		});

		removeResultKey.forEach(rk -> {
			priceMapObj.remove(rk);
		});
		
		if (StringUtils.isNotBlank(PluginsStr)) {
			// The plugin setting is a JSON list of maps naming handler classes under ClassName.
			List<Map<String, Object>> pluginMap = (List<Map<String, Object>>) SerializationUtils.fromJsonString(
					PluginsStr, List.class);
			List<IQuoteDataHadler> pluginInstances = getAllplugins(pluginMap);
			/****** part3:取价后事件 *****/
			BeforeDoQuoteEventArgs beforeArgs = new BeforeDoQuoteEventArgs(priceMapObj);
			beforeArgs.setModel(this.getView().getModel());
			// Copied into an int array for the event args; the same array goes to both events.
			int[] quoteRows = new int[selectRows.size()];
			for (int i = 0; i < selectRows.size(); i++)
				quoteRows[i] = selectRows.get(i);
			beforeArgs.setSelectRows(quoteRows);  //业务单据勾选的源数据行
			AfterDoQuoteEventArgs afterArgs = new AfterDoQuoteEventArgs();
			afterArgs.setView(this.getView());
			afterArgs.setSelectRows(quoteRows);
			afterArgs.setIslistener(this.islistener);
			// Handlers run in configured order and the cancel flag is checked after each, so
			// handlers after a cancelling one are not called.
			for (IQuoteDataHadler plugin : pluginInstances) {
				plugin.beforeDoQuoteOperation(beforeArgs);
				if (beforeArgs.cancel) {
					// A cancel with a message aborts with an error; a silent cancel returns null,
					// so neither the values nor the base operation run.
					if (StringUtils.isNotBlank(beforeArgs.getCancelMessage())) {
						String message = String.format(ResManager.loadKDString(
								"取价失败：%s", "QuoteOp_1", "bos-ext-scmc", new Object[0]),
								beforeArgs.getCancelMessage());
						throw new KDBizException(message);
					} else {
						return null;
					}
				}
			}
			this.bindDataToModel(priceMapObj);
			// After-handlers see the values already written to the model.
			pluginInstances.forEach(quotePlugin -> quotePlugin.afterDoQuoteOperation(afterArgs));
		} else {
			this.bindDataToModel(priceMapObj);
		}
		return super.invokeOperation();
	}

	/**
	 * Rows come from the grid selection if any, else every row of the scheme entry, with 1-based
	 * seq turned into a zero-based index; with no scheme entry the list stays empty.
	 */
	private void setAllRows() {
		this.selectRows = new ArrayList<Integer>();
		if (StringUtils.isNotEmpty(getSchemeEntry())) {
			DynamicObjectCollection col = this.getView().getModel().getEntryEntity(getSchemeEntry());
			EntryGrid entryGrid = (EntryGrid) this.getView().getControl(getSchemeEntry());
			if (entryGrid.getSelectRows().length == 0) {
				for (int i = 0; i < col.size(); i++) {
					DynamicObject entryInfo = col.get(i);
					selectRows.add(((Integer) entryInfo.get("seq")) - 1);
				}
			} else {
				int[] selects = entryGrid.getSelectRows();
				for (int rowIndex : selects) {
					selectRows.add(rowIndex);
				}
			}

		}
	}

	// 筛选需要取价的行
	private void setNoPriceRow(List<String> priceTotalFields, String schemeEntry) {
		IDataModel model = this.getView().getModel();
		DynamicObjectCollection col = model.getEntryEntity(schemeEntry);
		this.noPriceRows = new ArrayList<Integer>();
		// A row is left out as soon as one price field holds a non-zero BigDecimal; null or
		// non-decimal values count as unpriced. Example: price 0 and amount 0 add the row, price
		// 12.5 skips it.
		for (int i = 0; i < col.size(); i++) {
			DynamicObject entryInfo = col.get(i);
			boolean needQuote = true;
			for (String filed : priceTotalFields) {
				if (entryInfo.get(filed) instanceof BigDecimal
						&& ((BigDecimal) entryInfo.get(filed)).compareTo(BigDecimal.ZERO) != 0) {
					needQuote = false;
					break;
				}
			}
			if (needQuote)
				noPriceRows.add(((Integer) entryInfo.get("seq")) - 1);
		}
	}

	/**
	 * Accepts only a two-segment path such as entry.org; the last segment is looked up among all
	 * entity fields, and its parent decides header or entry placement. A one-segment path or an
	 * unknown field collects nothing and ends in the no-organization error.
	 */
	private Set<Long> collectOrgId(String orgsign) {
		Set<Long> orgIDSet = new HashSet<Long>();
		IDataModel model = this.getView().getModel();
		if (StringUtils.isEmpty(orgsign)) {
			String message = "取价失败：获取价格操作未配置【取价组织】字段。";
			message = ResManager.loadKDString(message, "QuoteOp_5", "bos-ext-scmc", new Object[0]);
			throw new KDBizException(message);
		}
		String[] orgDevideFiled = orgsign.split(SPLIT);
		if (orgDevideFiled.length > 2) {
			String message = "取价失败：取价组织层级不能大于2。";
			message = ResManager.loadKDString(message, "QuoteOp_6", "bos-ext-scmc", new Object[0]);
			throw new KDBizException(message);
		}

		if (orgDevideFiled.length == 2) {
			orgSign = orgDevideFiled[orgDevideFiled.length - 1];
			// 知道了实体类型
			MainEntityType type = MetadataServiceHelper.getDataEntityType(this.getEntityType());
			IDataEntityProperty orgProperty = type.getAllFields().get(orgSign);
			if (orgProperty != null) {
				// Entry case: every row's organization is gathered, so the set can hold several
				// ids; rows with an empty org are skipped.
				if (orgProperty.getParent() instanceof EntryType) {// 分录
					orgEntry = orgDevideFiled[orgDevideFiled.length - 2];
					DynamicObjectCollection colls = model.getEntryEntity(orgEntry);
					orgSign = orgDevideFiled[orgDevideFiled.length - 1];
					for (int i = 0; i < colls.size(); i++) {
						int row = ((Integer) colls.get(i).get("seq")) - 1;
						DynamicObject entryOrg = (DynamicObject) model.getValue(orgSign, row);
						if (entryOrg != null)
							orgIDSet.add((Long) entryOrg.getPkValue());
					}
					orgPosition = ENTRY_FLAG;
				} else {// 单头
					orgSign = orgDevideFiled[orgDevideFiled.length - 1];
					DynamicObject org = (DynamicObject) model.getValue(orgSign);
					if (org != null)
						orgIDSet.add((Long) org.getPkValue());
					orgPosition = HEAD_FLAG;
				}
			}
		}
		if (orgIDSet.size() == 0) {
			String message = "取价失败：未选择取价组织。";
			message = ResManager.loadKDString(message, "QuoteOp_4", "bos-ext-scmc", new Object[0]);
			throw new KDBizException(message);
		}
		return orgIDSet;
	}

	/**
	 * Instances keep the list order; a blank ClassName falls back to the default handler, and
	 * reflection failures become a business error.
	 */
	private List<IQuoteDataHadler> getAllplugins(List<Map<String, Object>> pluginMap) {
		List<String> pluginNames = new ArrayList<String>();
		List<IQuoteDataHadler> pluginInstances = new ArrayList<IQuoteDataHadler>();
		if (pluginMap != null) {
			for (Map<String, Object> map : pluginMap) {
				pluginNames.add((String) map.get("ClassName"));
			}
		}
		try {
			if (pluginNames.size() > 0) {
				for (String pluginName : pluginNames) {
					IQuoteDataHadler plugin;
					if (StringUtils.isNotBlank(pluginName)) {
						plugin = (IQuoteDataHadler) Class.forName(pluginName).newInstance();
					} else {
						plugin = new QuoteDataHadler();
					}
					pluginInstances.add(plugin);
				}
			}
		} catch (IllegalAccessException | ClassNotFoundException | InstantiationException e) {
			String message = "取价失败：获取取价插件异常。";
			message = ResManager.loadKDString(message, "QuoteOp_2", "bos-ext-scmc", new Object[0]);
			throw new KDBizException(message);
		}
		return pluginInstances;
	}

	/**
	 * Writes results in two passes, header keys (two $$ parts) first, then entry keys (four
	 * parts); header changes found by isRealChanged are announced by display name in one
	 * notification.
	 */
	@SuppressWarnings("unchecked")
	private void bindDataToModel(Map<Long, Map<String, Object>> priceMapObj) {
		IDataModel model = this.getView().getModel();
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(this.getEntityType());
		Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
		HashSet<String> headFiledSet = new HashSet<String>();
		HashSet<String> entryFiledSet = new HashSet<String>();
		List<String> headFields = new ArrayList<>(16);
		for (Map<String, Object> priceMap : priceMapObj.values()) {
			for (String priceKey : priceMap.keySet()) {
				String[] fileds = priceKey.split(RESULT_SPLIT);
				if (fileds.length == 2) {// 单头
					String filed = fileds[1];
					Object value = priceMap.get(priceKey);
					Object oldValue = model.getValue(filed);
					// Checked before setValue so the comparison uses the value still on the form.
					if (isRealChanged(oldValue, value)) {
						headFields.add(filed);
					}
					// A null value is still written and clears the field; only the text 0 leaves
					// the old value in place.
					if (value == null || !"0".equals(value.toString())) { // 值不为0时，给字段赋值
						headFiledSet.add(filed);
						model.setValue(filed, value);
					}
				}
			}
		}

		if (headFields.size() > 0) {
			List<String> headFieldsAlias = new ArrayList<>(headFields.size());
			MainEntityType type = MetadataServiceHelper.getDataEntityType(this.getEntityType());
			Map<String, IDataEntityProperty> allFileds = type.getAllFields();
			StringBuilder tipMsg = new StringBuilder();
			for (String headField : headFields) {
				headFieldsAlias.add(allFileds.get(headField).getDisplayName().getLocaleValue());
			}
			String message = ResManager.loadKDString("单头字段：%1$s 发生了变更或被清空。", "QuoteOp_8", "bos-ext-scmc", new Object[0]);
			tipMsg.append(String.format(message, String.join(",", headFieldsAlias)));
			this.getView().showSuccessNotification(tipMsg.toString());
		}

		// Without listener mode, entry writes are wrapped in beginInit and endInit and the view is
		// refreshed by hand afterwards.
		if (!this.islistener) {
			model.beginInit();
		}
		for (Map<String, Object> priceMap : priceMapObj.values()) {
			for (String priceKey : priceMap.keySet()) {
				String[] fileds = priceKey.split(RESULT_SPLIT);
				if (fileds.length == 4) {// 分录
					String filed = fileds[3];
					// Example: key x$$y$$3$$price targets field price in row index 2 and pairs
					// with the flag key x$$y$$3$$iscover.
					int rowindex = Integer.parseInt(fileds[2]) - 1;
					// The flag entry only steers other fields and is never written itself.
					if (ISCOVER_KEY.equals(filed)) {
						continue;
					}

					String iscover_Key = new StringBuilder(fileds[0]).append(REGEX_SPLIT).append(fileds[1])
							.append(REGEX_SPLIT).append(fileds[2]).append(REGEX_SPLIT).append(ISCOVER_KEY).toString();
					Object iscover_value = priceMap.get(iscover_Key);
					// A row takes the value only when its flag is B or it had no price before.
					if ((iscover_value != null && "B".equals(iscover_value.toString()))
							|| noPriceRows.contains(rowindex)) {
						Object value = priceMap.get(priceKey);
						// For base-data fields an id of 0, as Long or as text, is written as null
						// so the reference is cleared rather than pointed at id 0.
						if (allFields.get(filed) instanceof BasedataProp && value != null
								&& (new Long("0").equals(value) || "0".equals(value.toString()))) {
							value = null;
						}
						entryFiledSet.add(filed);
						model.setValue(filed, value, rowindex);
					}
				}
			}
		}
		if (!this.islistener) {
			model.endInit();
			headFiledSet.forEach(f1 -> {
				getView().updateView(f1);
			});
			// More than ten selected rows refresh the whole entry grid at once; otherwise each
			// written field is refreshed cell by cell for the selected rows.
			if (StringUtils.isNotEmpty(this.getSchemeEntry()) && selectRows.size() > BigDecimal.TEN.intValue()) {
				this.getView().updateView(getSchemeEntry());
			} else {
				for (int i = 0; i < selectRows.size(); i++) {
					for (String f : entryFiledSet) {
						this.getView().updateView(f, selectRows.get(i));
					}
				}
			}
		}
	}

	/**
	 * Walks a dot-split path from startIndex, descending through nested objects; the last segment
	 * yields its primary key when it is an object, else the raw value. Any exception or
	 * out-of-range start returns null. Example: segments [entry, material] with startIndex 1 on a
	 * row return that row's material id.
	 */
	private static Object getValue(String[] dividePropertys, int startIndex, DynamicObject source) {
		if (startIndex < dividePropertys.length) {
			try {
				if (startIndex == dividePropertys.length - 1) {
					if (source.get(dividePropertys[startIndex]) instanceof DynamicObject) {
						return ((DynamicObject) source.get(dividePropertys[startIndex])).getPkValue();
					}
					return source.get(dividePropertys[startIndex]);
				}
				source = source.getDynamicObject(dividePropertys[startIndex]);
				return getValue(dividePropertys, ++startIndex, source);
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Merges the distinct result field paths of all organizations; one segment marks a header
	 * field, more segments mark an entry field. Returns true or throws.
	 */
	private boolean checkOrgPostion(Map<Long, Map<String, Object>> priceMapKey) {
		List<String> resultTotalFields = new ArrayList<>();
		priceMapKey.forEach((k, v) -> {
			List<String> resultFields = (List<String>) v.get(PRICE_FLAG);
			resultFields.forEach(p -> {
				if (!resultTotalFields.contains(p))
					resultTotalFields.add(p);
			});
		});
		List<String> entryResultFields = new ArrayList<>();
		List<String> headResultFields = new ArrayList<>();
		for (String resultField : resultTotalFields) {
			if (resultField.split(SPLIT).length == 1) {
				this.hasHeadPriceField = true;
				headResultFields.add(resultField);
			} else {
				this.hasEntryPriceField = true;
				entryResultFields.add(resultField);
			}
		}

		if (entryResultFields.size() > 0) {
			List<String> priceTotalFields = new ArrayList<>();
			for (int i = 0; i < entryResultFields.size(); i++) {
				String r = entryResultFields.get(i);
				String[] resultField = r.split(SPLIT);
				priceTotalFields.add(resultField[resultField.length - 1]);
				// The scheme entry is the next-to-last segment of each entry result path, so the
				// last path processed decides it.
				this.schemeEntry = resultField[resultField.length - 2];
			}
			setNoPriceRow(priceTotalFields, schemeEntry);
		} else {
			// Without entry results, the scheme entry comes from the first entry condition path of
			// each organization, the last one visited winning.
			priceMapKey.forEach((k, v) -> {
				List<String> entryConditonFields = (List<String>) v.get(ENTRY_FLAG);
				if (entryConditonFields != null && entryConditonFields.size() > 0) {
					String r = entryConditonFields.get(0);
					String[] conditionField = r.split(SPLIT);
					schemeEntry = conditionField[conditionField.length - 2];
				}
			});
		}
		// Must run after schemeEntry is set, since row selection reads that entry.
		setAllRows();

		// Entry price results and an entry organization must live in the same entry, or row
		// indexes would point into different collections.
		if (hasEntryPriceField && ENTRY_FLAG.equals(this.orgPosition) && !this.getOrgEntry().equals(this.schemeEntry)) {
			String message = "取价失败：取价方案中配置的价格返回字段和取价组织字段不在同一个分录。";
			message = ResManager.loadKDString(message, "QuoteOp_7", "bos-ext-scmc", new Object[0]);
			throw new KDBizException(message);
		}

		return true;
	}

	/**
	 * Produces, per organization, one parameter map per assigned row, holding entry condition
	 * values read from the row (path after the entry name) plus header condition values. With no
	 * entry name it sends a single header-only map.
	 */
	private Map<Long, List<Map<String, Object>>> buildMap4Entry(Map<Long, Map<String, Object>> priceMapKey,
			Map<Long, List<Integer>> orgMap, Set<Long> orgIds) {
		List<Map<String, Object>> parasList;
		IDataModel model = this.getView().getModel();
		DynamicObject curObj = model.getDataEntity(true);

		Map<String, Object> headMap = new HashMap<String, Object>();
		Map<Long, List<Map<String, Object>>> propertiesMap = new HashMap<Long, List<Map<String, Object>>>();
		for (Long orgID : orgIds) {// 每个组织的参数
			parasList = new ArrayList<Map<String, Object>>();
			// 组织下没有选中的分录行时按空行处理
			List<Integer> rowList = orgMap.getOrDefault(orgID, new ArrayList<Integer>());
			// When the scheme returns entry fields, an organization with no assigned rows is not
			// sent.
			if (hasEntryPriceField && rowList.size() == 0)
				continue;
			Map<String, List<String>> keys = (Map<String, List<String>>) (Map) priceMapKey.get(orgID);
			if (keys == null)
				continue;
			List<String> headKeys = keys.get(HEAD_FLAG);
			List<String> entryKeys = keys.get(ENTRY_FLAG);
			// Ids are generated for an unsaved bill and its rows so that id paths in the keys
			// resolve to a non-zero value.
			genPKValue(curObj);
			headKeys.forEach(l -> {
				headMap.put(l, getValue(l.split(SPLIT), 0, curObj));
			});
			// The scheme entry takes precedence; the organization's entry is the fallback.
			String entryName = StringUtils.isEmpty(this.getSchemeEntry()) ? this.orgEntry : this.getSchemeEntry();
			if (StringUtils.isNotEmpty(entryName) && rowList.size() >= 0) {
				DynamicObjectCollection col = model.getEntryEntity(entryName);
				for (int i = 0; i < rowList.size(); i++) {
					Map<String, Object> map = new HashMap<String, Object>();
					DynamicObject entryInfo = col.get(rowList.get(i));
					this.genPKValue(entryInfo);
					entryKeys.forEach(l -> {
						map.put(l, getValue(l.split(SPLIT), 1, entryInfo));
					});
					// Header values are added last, so they replace an entry value under the same
					// key.
					map.putAll(headMap);
					parasList.add(map);
				}
			} else {// 仅单头
				parasList.add(headMap);
			}
			propertiesMap.put(orgID, parasList);
		}
		return propertiesMap;
	}

	/**
	 * Selected rows are grouped by the organization on each row, skipping rows without one. With
	 * nothing selected, each organization found in the entry gets an empty list, which
	 * buildMap4Entry then skips if entry results are expected.
	 */
	private void buildSelectRows4Entry(Map<Long, List<Integer>> orgRowMap) {
		IDataModel model = this.getView().getModel();
		if (selectRows.size() > 0) {
			for (int row : selectRows) {
				DynamicObject org = (DynamicObject) model.getValue(this.orgSign, row);
				if (org == null)
					continue;
				List<Integer> list = orgRowMap.computeIfAbsent((Long) org.getPkValue(), k -> new ArrayList<>());
				list.add(row);
			}
		} else {// 未选中分录行时，取所有分录行
			DynamicObjectCollection colls = model.getEntryEntity(this.orgEntry);
			for (int i = 0; colls != null && i < colls.size(); i++) {
				DynamicObject org = colls.get(i).getDynamicObject(this.orgSign);
				if (org == null)
					continue;
				orgRowMap.computeIfAbsent((Long) org.getPkValue(), k -> new ArrayList<>());
			}
		}
	}

	/**
	 * Header placement yields an empty string, which never matches a scheme entry name.
	 */
	private String getOrgEntry() {
		if (HEAD_FLAG.equals(this.orgPosition))
			return "";
		else
			return this.orgEntry;
	}

	private String getSchemeEntry() {
		return this.schemeEntry;
	}

	private String getEntityType() {
		return this.getView().getEntityId();
	}

	/**
	 * Assigns a new global id when the primary key is null or zero.
	 */
	private void genPKValue(DynamicObject curObj) {
		if (curObj.getPkValue() == null || Long.valueOf("0").equals(curObj.getPkValue())) {
			curObj.set("id", DBServiceHelper.genGlobalLongId());
		}
	}

	/**
	 * 判断值(oldObject-旧值，newObject-新值)是否发生变化
	 * 
	 * @param oldObject
	 * @param newObject
	 * @return 是否发生值改变
	 */
	private boolean isRealChanged(Object oldObject, Object newObject) {
		if (oldObject == null && newObject == null) {
			return false;
		} else if (oldObject == null && newObject != null) {
			return true;
		} else if (oldObject != null && newObject == null) {
			return true;
		} else if (oldObject instanceof BigDecimal) {
			if (((BigDecimal) oldObject).compareTo((BigDecimal) newObject) != 0) {
				return true;
			}
		} else if (oldObject instanceof DynamicObject) {
			// A reference is compared by id against the new value, and a new id of 0 never counts
			// as a change.
			if (!((DynamicObject) oldObject).getPkValue().equals(newObject) && ((Long) newObject != 0L)) {
				return true;
			}
		} else {
			if (!oldObject.equals(newObject)) {
				return true;
			}
		}
		return false;
	}

}
