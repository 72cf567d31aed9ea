/*
 * Backs a query-entity picker field on HR forms: typing in the box runs a fuzzy lookup and returns
 * matching rows to the client, and clicking opens a list form in which the user picks a record.
 * getLookUpList loads the column and search settings once per page and builds a search filter,
 * with encrypted fields matched exactly. It then gets a list parameter from
 * createAndSetListShowParameter, queries the query entity and sends the first page back. The
 * matchSearchFilter field carries that filter between these steps, and viewDetail opens the picked
 * record, or brings its open tab forward.
 */
package kd.bos.ext.hr.metadata.edit;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.param.BillParam;
import kd.bos.entity.param.FuzzySearch;
import kd.bos.entity.param.ShowColumn;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.metadata.prop.QueryProp;
import kd.bos.ext.hr.service.query.QueryEntityHelper;
import kd.bos.ext.hr.util.FLikeTransUtil;
import kd.bos.ext.hr.util.FastQueryUtil;
import kd.bos.filter.ICustomController;
import kd.bos.form.BindingContext;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.Plugin;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;

/**
 * @desc query输入框，支持查询，弹出列表选择
 */
@DataEntityTypeAttribute(name = "kd.bos.ext.hr.metadata.edit.QueryEdit")
public class QueryEdit extends BasedataEdit implements ICloseCallBack {
	private static final Log LOGGER = LogFactory.getLog(QueryEdit.class);
	private static final String BOS_EXT_HR = "bos-ext-hr";

	/**
	 * Run by viewDetail in list order before any form opens; any of them can cancel the event and
	 * stop the form from opening.
	 */
	private List<Consumer<BeforeF7ViewDetailEvent>> beforeF7ViewDetailListeners = new ArrayList<>();
	/**
	 * "tree" makes createAndSetListShowParameter use treeFormId and a tree type; any other value
	 * is only passed to the list form as its "listmodel" parameter.
	 */
	private String listModel = "list";
	/**
	 * When true the list form opens in "search" mode, and lookup filters go through FLikeTransUtil
	 * before they are stored as the match filter.
	 */
	private boolean preciseSearch;
	private String treeFormId;
	private String billFormId;

	/**
	 * Form id for the detail view; when blank, viewDetail falls back to the entity name of the
	 * query entity.
	 */
	private String viewDetailList;

	/**
	 * 包含条件的搜索条件
	 */
	private QFilter matchSearchFilter = null;

	/**
	 * Plugin entries from the designer; only the enabled ones reach the entity type, through
	 * getBasedataControllersProp.
	 */
	private List<Plugin> basedataControllers = new ArrayList<>();

	@SimplePropertyAttribute(name = "listModel")
	public String getListModel() {
		return listModel;
	}

	public void setListModel(final String listModel) {
		this.listModel = listModel;
	}

	@SimplePropertyAttribute(name = "preciseSearch")
	public boolean isPreciseSearch() {
		return preciseSearch;
	}

	public void setPreciseSearch(final boolean preciseSearch) {
		this.preciseSearch = preciseSearch;
	}

	@SimplePropertyAttribute(name = "treeFormId")
	public String getTreeFormId() {
		return treeFormId;
	}

	public void setTreeFormId(final String treeFormId) {
		this.treeFormId = treeFormId;
	}

	@SimplePropertyAttribute(name = "billFormId")
	public String getBillFormId() {
		return billFormId;
	}

	public void setBillFormId(final String billFormId) {
		this.billFormId = billFormId;
	}

	@SimplePropertyAttribute(name = "viewDetailList")
	public String getViewDetailList() {
		return viewDetailList;
	}

	public void setViewDetailList(final String viewDetailList) {
		this.viewDetailList = viewDetailList;
	}

	@CollectionPropertyAttribute(name = "BasedataControllers", collectionItemPropertyType = Plugin.class)
	public List<Plugin> getBasedataControllers() {
		return basedataControllers;
	}
	public void setBasedataControllers(List<Plugin> basedataControllers) {
		this.basedataControllers = basedataControllers;
	}
	/**
	 * Copies only the enabled plugins into entity-level plugin objects and sorts them by rowKey in
	 * ascending order, so controllers run in designer row order; disabled entries are dropped, so
	 * the result can be shorter than the list.
	 */
	public List<kd.bos.entity.plugin.Plugin> getBasedataControllersProp() {
		List<kd.bos.entity.plugin.Plugin> plugins = Lists.newArrayListWithExpectedSize(basedataControllers.size());
		for (Plugin plugin : basedataControllers) {
			if (plugin.isEnabled()) {
				kd.bos.entity.plugin.Plugin pl = new kd.bos.entity.plugin.Plugin();
				pl.setClassName(plugin.getClassName());
				pl.setType(plugin.getType());
				pl.setScriptNumber(plugin.getScriptNumber());
				pl.setRowKey(plugin.getRowKey());
				plugins.add(pl);
			}
		}
		Collections.sort(plugins, (o1, o2) -> {
			Integer rowKey1 = o1.getRowKey();
			Integer rowKey2 = o2.getRowKey();
			return rowKey1.compareTo(rowKey2);
		});
		return plugins;
	}

	@Override
	protected ListShowParameter createAndSetListShowParameter(String sourceMethod) {
		// Outside an F7 click the controllers are put on the entity type before the superclass
		// builds the parameter, so the list sees them.
		if (!isF7Click()) {
			BasedataEntityType dt = getMainEntityType();
			dt.setBasedataControllersProp(getBasedataControllersProp());
		}
		ListShowParameter para = super.createAndSetListShowParameter(sourceMethod);
		// A null parameter from the superclass ends the call; callers such as queryLookUpdata then
		// return no data.
		if (para == null) {
			return null;
		}
		if (preciseSearch) {
			para.setCustomParam("listmodel", "search");
			para.setFormId("hrcs_precisequerylistf7");
			// This bill form id swaps in a person-specific list form for both the precise and the
			// normal mode.
			if("hrpi_depempf7querylist".equals(billFormId)){
				para.setFormId("hrpi_personpreciselistf7");
			}
		} else {
			para.setCustomParam("listmodel", listModel);
			para.setFormId("hrcs_querylistf7");
			if("hrpi_depempf7querylist".equals(billFormId)){
				para.setFormId("hrpi_personquerylistf7");
			}
		}
		if (StringUtils.isNotEmpty(billFormId)) {
			para.setBillFormId(billFormId);
		}
		// The tree form id, when set, overrides any form id chosen above.
		if ("tree".equals(listModel)) {
			if (StringUtils.isNotEmpty(treeFormId)) {
				para.setFormId(treeFormId);
			}
			para.setCustomParam("treeType", "cloudApp");
		}
		para.setCustomParam("nameKey", getNameKey());
		para.setCustomParam("numberKey", getNumberKey());
		// Only inline lookups get a default sort: with an empty order-by the number key becomes
		// the sort, so typing "A" lists rows by number.
		if ("getLookUpList".equals(sourceMethod)) {
			para.getListFilterParameter().getOrderBy();
			String orderBy = para.getListFilterParameter().getOrderBy();
			if (StringUtils.isEmpty(orderBy)) {
				QueryProp queryProp = (QueryProp) getProperty();
				String numberKey = queryProp.getNumberKey(displayProp);
				if (StringUtils.isNotEmpty(orderBy) && StringUtils.isNotEmpty(numberKey)) {
					orderBy = orderBy + "," + String.format(Locale.ROOT, "%s", numberKey);
				} else if (StringUtils.isNotEmpty(numberKey)) {
					orderBy = String.format(Locale.ROOT, "%s", numberKey);
				}
			}
			para.getListFilterParameter().setOrderBy(orderBy);
			// Runs after the order-by is set, so the precise-search filters read the final list
			// filter parameter.
			reSetMatchSearchParam(para, sourceMethod);
		}
		return para;
	}

	/**
	 * 包含或条件匹配
	 * 
	 * @param para
	 */
	public void reSetMatchSearchParam(ListShowParameter para, String sourceMethod) {
		if ("getLookUpList".equals(sourceMethod) && preciseSearch) {
			List<QFilter> filters = para.getListFilterParameter().getQFilters();
			FLikeTransUtil.ftlikeTransEq(filters);
			setMatchSearchFilter(filters);
		}
	}

	/**
	 * The first non-null state takes the first filter as it is and later filters are ANDed onto
	 * it; the field keeps its value between calls, so each call adds to the filter that earlier
	 * calls built.
	 */
	public void setMatchSearchFilter(List<QFilter> filters) {
		for (QFilter qFilter : filters) {
			if (matchSearchFilter == null) {
				matchSearchFilter = qFilter;
			} else {
				matchSearchFilter.and(qFilter);
			}
		}
	}

	@Override
	public QFilter getSearchFilter() {
		if (matchSearchFilter != null) {
			return matchSearchFilter;
		}
		return super.getSearchFilter();
	}

	@Override
	public void closedCallBack(final ClosedCallBackEvent event) {
		// The control named after the property's parent is the grid for entry fields; with no such
		// control the callback only runs the superclass logic.
		EntryGrid entryGrid = (EntryGrid) getView().getControl(getProperty().getParent().getName());
		if (entryGrid == null) {
			super.closedCallBack(event);
			return;
		}
		// Cell updates are held while the superclass writes the picked values, then the whole grid
		// is bound again from the data entity in one pass.
		entryGrid.setStopUpdateCell(true);
		super.closedCallBack(event);
		entryGrid.setStopUpdateCell(false);
		entryGrid.bindData(new BindingContext(getModel().getDataEntity()));
	}

	// 查看详情
	public void viewDetail(final Map<String, Object> param) {
		// The map must hold an Integer under "rowKey"; header fields are expected to pass -1.
		int rowKey = (Integer) param.get("rowKey");

		Object pkObject = getPkId(rowKey);
		// No primary key means the field is empty, so a tip is shown and no form opens.
		if (pkObject == null) {
			getView().showTipNotification(
					ResManager.loadKDString("请先输入基础资料！", "QueryEdit_2", BOS_EXT_HR, new Object[0]));
			return;
		}

		BeforeF7ViewDetailEvent beforeF7ViewDetailEvent = new BeforeF7ViewDetailEvent(this, rowKey, pkObject);
		for (Consumer<BeforeF7ViewDetailEvent> consumer : beforeF7ViewDetailListeners) {
			consumer.accept(beforeF7ViewDetailEvent);
		}

		if (!beforeF7ViewDetailEvent.isCancel()) {
			String baseEntityId = getBaseEntityId();
			Object source = beforeF7ViewDetailEvent.getSource();
			if (source instanceof ItemClassEdit && rowKey != -1) {
				LOGGER.error("((ItemClassEdit) source).getBaseEntityId(rowKey)没有访问权限，需要框架修改修饰符权限！！！");
			}

			String objId = String.valueOf(pkObject);
			String pageId = getView().getPageId();

			// Detail pages use the current page id plus the record id as their id, so each record
			// opens once; a second request finds the existing view and only activates its tab.
			IFormView view = getView().getView(pageId + objId);
			if (Objects.nonNull(view)) {
				// The main page id comes from the custom parameter and falls back to the parent
				// page id; the "_submaintab_" tab is looked up on that page.
				String mainPageId = (String) getView().getFormShowParameter().getCustomParam("mainPageId");

				if (StringUtils.isBlank(mainPageId)) {
					mainPageId = getView().getFormShowParameter().getParentPageId();
				}
				IFormView viewNoPlugin = getView().getViewNoPlugin(mainPageId);
				Tab tab = ((Tab) viewNoPlugin.getControl("_submaintab_"));
				if (tab != null) {
					tab.activeTab(pageId + objId);
					getView().sendFormAction(viewNoPlugin);
				}

			} else {

				FormConfig formConfig = FormMetadataCache.getFormConfig(baseEntityId);
				LocaleString caption = formConfig.getCaption();

				IDataModel model = this.view.getService(IDataModel.class);

				QueryProp property = (QueryProp) super.getProperty();

				DynamicObject baseObject = (DynamicObject) model.getValue(property.getName(), rowKey);

				FormShowParameter showForm;
				// A detail form whose model type is "form" gets a plain form parameter; any other
				// case gets a bill parameter in view status with the record id as its primary key.
				if (StringUtils.isNotBlank(viewDetailList)
						&& "form".equals(FormMetadataCache.getFormConfig(viewDetailList).getModelType())) {
					showForm = new FormShowParameter();
				} else {
					showForm = new BillShowParameter();
					((BillShowParameter) showForm).setPkId(objId);
					((BillShowParameter) showForm).setBillStatus(BillOperationStatus.VIEW);
				}
				showForm.setFormId(StringUtils.isNotBlank(viewDetailList) ? viewDetailList
						: ((QueryEntityType) EntityMetadataCache.getDataEntityType(baseEntityId)).getEntityName());
				showForm.setCustomParam("id", objId);
				showForm.setParentFormId(this.view.getFormShowParameter().getParentFormId());
				showForm.setStatus(OperationStatus.VIEW);
				showForm.getOpenStyle().setShowType(formConfig.getViewShowType());
				// Only non-modal views are routed into the "tabap" target.
				if (formConfig.getViewShowType() != ShowType.Modal) {
					showForm.getOpenStyle().setTargetKey("tabap");
				}
				showForm.setPageId(pageId + objId);
				// The caption joins the form caption and the record's name value, e.g. "Position"
				// and "P01" give "Position-P01".
				showForm.setCaption(caption.toString() + "-" + baseObject.get(property.getNameKey(displayProp)));
				getView().showForm(showForm);
			}
		}

	}

	private boolean hasLayout() {
		return StringUtils.isNotEmpty(getLayoutId());
	}

	/**
	 * 默认方式处理
	 * 
	 * @param refBDType
	 * @return
	 */
	protected FuzzySearch buildDefLookUpSetting(BasedataEntityType refBDType) {
		FuzzySearch setting = new FuzzySearch();
		String nameKey = getNameKey();
		String numberKey = getNumberKey();
		if (StringUtils.isNotBlank(numberKey)) {
			ParameterHelper.addItem(setting, numberKey, getDisplayName(refBDType, numberKey), 156.0F, true);
		}
		if (StringUtils.isNotBlank(nameKey) && !nameKey.equals(numberKey)) {
			ParameterHelper.addItem(setting, nameKey, getDisplayName(refBDType, nameKey), 156.0F, true);
		}
		return setting;
	}

	/**
	 * 加载查询设置
	 * 
	 * @param refBDType
	 * @return
	 */
	protected FuzzySearch loadLookUpSetting(BasedataEntityType refBDType) {
		// The setting is cached per entity name as JSON in the page cache; later calls get a new
		// copy, so changes a caller makes to the returned object, such as clearing its search
		// fields, do not reach the cache.
		IPageCache pageCache = getView().getService(IPageCache.class);
		final String cached_key = "searchSetting" + refBDType.getName();
		String search = pageCache.get(cached_key);
		FuzzySearch setting;
		if (search == null) {
			BillParam billParam = ParameterHelper.getBillParam(refBDType.getName());
			if (billParam.getFuzzySearch() != null){
				setting = billParam.getFuzzySearch();
			} else {
				// 默认方式处理
				setting = buildDefLookUpSetting(refBDType);
			}
			// A hidden, zero-width primary-key column named "ID" is added once, before caching, so
			// every later copy already has it.
			ParameterHelper.addItem(setting, refBDType.getPrimaryKey().getName(), "ID", 0.0F, -1, 0, false);
			pageCache.put(cached_key, SerializationUtils.toJsonString(setting));
		} else {
			setting = SerializationUtils.fromJsonString(search, FuzzySearch.class);
		}
		// Combo captions and the disabled default sort are applied on every call, to the built and
		// to the cached setting alike.
		setComboFieldCaption(refBDType, setting);
		setting.setDefaultSort(false);
		return setting;
	}

	protected String getNameKey() {
		QueryProp property = (QueryProp) super.getProperty();
		return property.getNameKey(displayProp);
	}

	protected String getNumberKey() {
		QueryProp property = (QueryProp) super.getProperty();
		return property.getNumberKey(displayProp);
	}

	/**
	 * A dotted key such as "org.name" resolves "org" as a base-data property on the entity and
	 * takes the display name of "name" from its type; only the first two segments are used.
	 */
	private String getDisplayName(BasedataEntityType refBDType, String key) {
		String displayName;
		if (key.contains(".")) {
			final String[] numbers = key.split("\\.");
			BasedataProp prop = (BasedataProp) refBDType.findProperty(numbers[0]);
			displayName = prop.getDynamicComplexPropertyType().getProperty(numbers[1]).getDisplayName().toString();
		} else {
			final IDataEntityProperty prop = refBDType.findProperty(key);
			displayName = prop.getDisplayName().toString();
		}
		return displayName;
	}

	// 响应输入框实时查询事件
	public void getLookUpList(List<Object> list) {
		// A blank base entity id or a missing F7 list form throws before any lookup runs.
		checkNullException();
		if (list != null) {
			BasedataEntityType dt = getMainEntityType();
			// Without an entity type the client still gets a reply, an empty map with only the row
			// index.
			if (dt == null) {
				lookUpListInvoke1(Maps.newHashMapWithExpectedSize(4));
				return;
			}
			try {
				lookUpListInvoke1(getLookUpData(list, dt));
			} catch (UnsupportedEncodingException e) {
				throw new KDBizException(e.getMessage());
			}
		}
	}

	private Map<String, Object> getLookUpData(final List<Object> list, final BasedataEntityType entityType)
			throws UnsupportedEncodingException {
		// The client argument list carries the typed text at index 1; the whole list is sent back
		// under "args".
		String searchKey = (String) list.get(1);
		FuzzySearch setting = loadLookUpSetting(entityType);
		int topNumber;
		// Display style 0 uses the configured page size; any other style caps the lookup at 50
		// rows.
		if (getDisplayStyle() == 0) {
			topNumber = setting.getPageSize();
		} else {
			topNumber = 50;
		}

		// 显示字段
		List<String> showFields = setting.getComboListFields().stream().map(ShowColumn::getId).collect(Collectors.toList());

		// 搜索字段
		List<Object> allData = queryLookUpdata(entityType, setting.getSearchFields(), showFields, searchKey.trim(), 0, topNumber, false);

		List<Object> queryData = Lists.newArrayListWithExpectedSize(16);
		boolean hasNext = false;

		// The query is limited to topNumber rows, so a full result means more rows may exist: with
		// a limit of 10, 10 rows show 9 and set next, while 7 rows show all 7 with next false.
		if (!allData.isEmpty()) {
			if (allData.size() < topNumber) {
				topNumber = allData.size();
			} else {
				topNumber = allData.size() - 1;
				hasNext = true;
			}
			for (int i = 0; i < topNumber; i++) {
				queryData.add(allData.get(i));
			}
		}

		// 监听是否修改或替换数据
		if (fuzzySearchListeners != null) {
			BasedataFuzzySearchEvent evt = new BasedataFuzzySearchEvent(this, queryData);
			for (BasedataFuzzySearchListener bl : fuzzySearchListeners) {
				bl.handleData(evt);
			}
			queryData = evt.getQueryData();
		}

		Map<String, Object> map = Maps.newHashMapWithExpectedSize(8);
		map.put("columns", setting.getComboListFields());
		map.put("data", queryData);
		map.put("next", hasNext);
		map.put("k", key);
		map.put("size", setting.getPageSize());
		map.put("args", list);
		return map;
	}

	// init the list value.
	private void lookUpListInvoke1(final Map<String, Object> objectMap) {
		// Entry fields call the client through the entry control with the current row index;
		// header fields use their own key and row 0.
		if (getProperty().getParent() instanceof EntryType) {
			int rowIndex = getCurrentRowIndexByThis();
			objectMap.put("r", rowIndex);
			clientViewProxy.invokeControlMethod(getEntryKey(), "setLookUpListValue", objectMap);
		} else {
			objectMap.put("r", 0);
			clientViewProxy.invokeControlMethod(key, "setLookUpListValue", objectMap);
		}
	}

	// 返回当前行索引
	private int getCurrentRowIndexByThis() {
		// Stays -1 when the property is not an entry property.
		int index = -1;
		if (isEntryProperty(getProperty())) {
			index = this.getModel().getEntryCurrentRowIndex(getProperty().getParent().getName());
		}
		return index;
	}

	private void checkNullException() {
		if (StringUtils.isBlank(getBaseEntityId())) {
			String name = super.getClass().getName();
			throw new KDBizException(name);
		} else if (FormMetadataCache.getListFormConfig(getBaseEntityId()) == null) {
			throw new KDBizException(ResManager.loadKDString("当前基础资料未设计F7列表！", "ExactMatchBasedataEdit_1", BOS_EXT_HR,
					new Object[0]));
		}
	}

	/**
	 * Returns null when the text is blank or no fields are given. With search type "2" in the bill
	 * parameters a trailing % is added, so "abc" becomes "abc%"; otherwise the text is used as
	 * typed, and the type defaults to "1" when no parameters are cached.
	 */
	private QFilter getSearchFilter(String searchKey, List<String> searchFields, String entityName) {
		QFilter searchQFilter = null;
		if (StringUtils.isNotBlank(searchKey) && !searchFields.isEmpty()) {
			// 设置界面查询匹配的方式
			Map<String, Object> pubSysParam = ParameterReader.loadBillParameterObjectFromCache(entityName);
			String searchtype = "1";
			if (pubSysParam != null){
				searchtype = (String) pubSysParam.get("searchtype");
			}

			final String finalSearchKey;
			if ("2".equals(searchtype)) {
				finalSearchKey = searchKey + '%';
			} else {
				finalSearchKey = searchKey;
			}

			// 支持加密字段查询
			searchFields= new ArrayList<>(searchFields);
			List<String> encryptFields =  splitEncryptProp(searchFields);

			searchQFilter = QFilter.ftlike(finalSearchKey, searchFields.toArray(new String[0]));

			// Encrypted fields are not part of the full-text match; each is ORed in as an exact
			// match on the typed text, without the % suffix.
			for (String encryptField : encryptFields) {
				searchQFilter.or(new QFilter(encryptField, "=", searchKey));
			}
		}
		return searchQFilter;
	}

	/**
	 * 将加密字段拆分出来
	 * @param searchFields
	 * @return
	 */
	private List<String> splitEncryptProp(List<String> searchFields) {
		QueryEntityType queryEntityType =(QueryEntityType)getMainEntityType();

		List<String> encryptFields = new ArrayList<>(6);
		Iterator<String>  iterator = searchFields.iterator();
		while (iterator.hasNext()){
			String searchField = iterator.next();
			IDataEntityProperty prop = queryEntityType.findProperty(searchField);
			if (prop==null){
				prop = getAssEntityProp(queryEntityType,searchField);
				if (prop==null){
					String newField = searchField;
					String[] field = searchField.split("\\.");
					if (searchField.contains(".")) {
						for (JoinEntity joinEntity : queryEntityType.getJoinEntitys()) {
							if ("id".equals(joinEntity.getProperty()) && field[0].equals(joinEntity.getFKProperty())) {
								newField = joinEntity.getEntityName() + "." + field[1];
								break;
							}
						}
					}
					prop = getAssEntityProp(queryEntityType,newField);
				}
			}
			boolean isEncrypt = PrivacyCenterServiceHelper.isEncryptField(prop);
			if (isEncrypt){
				iterator.remove();
				encryptFields.add(searchField);
			}
		}
		return encryptFields;
	}

	/**
	 * Opens the full list instead of the inline dropdown: the typed text goes into the search
	 * value map, the search fields are cleared, and a before-select listener puts both on the list
	 * parameter before click() opens it. Each call registers one more listener.
	 */
	public void showMore(final String searchValue) {
		BasedataEntityType dt = getMainEntityType();
		if (dt != null) {
			FuzzySearch setting = loadLookUpSetting(dt);
			setting.setSearchFields(new ArrayList<String>());

			final Map<String, List<Object>> searchValueMap = Maps.newHashMapWithExpectedSize(4);
			List<Object> valueList = Lists.newArrayListWithExpectedSize(4);
			// A blank value leaves the map empty, so the list opens without a preset search.
			if (!StringUtils.isBlank(searchValue)) {
				valueList.add(searchValue);
				searchValueMap.put("quanbu_id_6ab82085_7ef3_4a6d_9ad9_b02e54bfb06f", valueList);
			}

			addBeforeF7SelectListener(beforeF7SelectEvent -> {
                beforeF7SelectEvent.getFormShowParameter().setCustomParam("searchValueMap", searchValueMap);
                beforeF7SelectEvent.getFormShowParameter().setCustomParam("searchFields", setting.getSearchFields());
            });
			click();
		}
	}


	/**
	 * Finds the property on a joined entity when the field's first segment names one of the join
	 * entities, e.g. "bd_org.name" looks up "name" on that entity; a field with no dot or with an
	 * unknown prefix yields null.
	 */
	private IDataEntityProperty getAssEntityProp(QueryEntityType queryEntityType, String field) {
		String subEntityName = this.getSubEntityName(field,queryEntityType);
		MainEntityType subEntityType;
		if (!org.apache.commons.lang.StringUtils.isEmpty(subEntityName) && (subEntityType = EntityMetadataCache.getDataEntityType(subEntityName)) != null) {
			String[] nameKeys = field.split("\\.");
			String prex = nameKeys[0] + ".";
			if (!field.contains(prex)) {
				return null;
			} else {
				String newPropertyName = field.replace(prex, "");
				return subEntityType.findProperty(newPropertyName);
			}
		} else {
			return null;
		}

	}

	/**
	 * Returns the first dotted segment only when it matches a join entity name, ignoring case;
	 * otherwise returns null.
	 */
	private String getSubEntityName(String fullPropertyName, QueryEntityType queryEntity) {
		String[] nameKeys = fullPropertyName.split("\\.");
		String subEntityName = fullPropertyName;
		if (nameKeys.length > 0) {
			subEntityName = nameKeys[0];
		}

		for (JoinEntity joinEntity : queryEntity.getJoinEntitys()) {
			if (subEntityName.equalsIgnoreCase(joinEntity.getEntityName())) {
				return subEntityName;
			}
		}
		return null;
	}

	private List<Object> queryLookUpdata(BasedataEntityType basedataEntityType, List<String> searchFields, List<String> showFields, String fullSearchKey, int start, int limit, boolean defaultSort) throws UnsupportedEncodingException {
		List<Object> data = Lists.newArrayListWithExpectedSize(16);
		final String entityName = basedataEntityType.getName();
		// The search filter is stored before the list parameter is built, so getSearchFilter
		// returns it while createAndSetListShowParameter runs.
		setMatchSearchFilter(Collections.singletonList(getSearchFilter(fullSearchKey, searchFields, entityName)));
		final ListShowParameter listShowParameter = createAndSetListShowParameter("getLookUpList");
		if (listShowParameter == null) {
			return data;
		}

		// The custom controller class is created by name; if it implements ICustomController it
		// may add filters to the list parameter. Any failure only shows an error notification, and
		// the query goes on without it.
		String customControllerProperty = basedataEntityType.getCustomControllerProperty();
		if (customControllerProperty != null) {
			try {
				Class<?> clazz = Class.forName(customControllerProperty);
				Object controllerInstance = clazz.newInstance();
				if (controllerInstance instanceof ICustomController) {
					ICustomController controller = (ICustomController) controllerInstance;
					controller.setCustomQFilters(listShowParameter);
				}

			} catch (Exception e) {
				getView().showErrorNotification(ResManager.loadKDString("创建实例失败！", "ExactMatchBasedataEdit_2", BOS_EXT_HR, new Object[0]));
			}
		}
		queryLookUpdataSub(searchFields, showFields, fullSearchKey, start, limit, defaultSort, data, entityName, listShowParameter);
		return data;
	}

	private void queryLookUpdataSub(List<String> searchFields, List<String> showFields, String fullSearchKey, int start,
			int limit, boolean defaultSort, List<Object> data, String entityName, ListShowParameter listShowParameter)
			throws UnsupportedEncodingException {
		List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();

		// No search fields means no query, so the result list stays empty.
		if (!searchFields.isEmpty()) {
			QueryEntityType queryEntityType =(QueryEntityType)getMainEntityType();

			// Counts the key columns plus each show column that is not the primary key, number or
			// name; those other columns are left out of the query. For id, number, name and phone
			// the query reads three fields with indexes 0, 1 and 2, and the count ends at 4.
			int keyFieldsCount = 3;
			Map<String, Integer> fieldIndexMap = Maps.newHashMapWithExpectedSize(3);
			List<String> newFields = Lists.newArrayListWithExpectedSize(showFields.size());
			for (String sField : showFields) {
				String newField = sField;
				String[] field = sField.split("\\.");
				if (sField.contains(".")) {
					// Unlike splitEncryptProp this loop does not stop at the first match, so a
					// foreign-key prefix becomes the name of the last matching join entity.
					for (JoinEntity joinEntity : queryEntityType.getJoinEntitys()) {
						if ("id".equals(joinEntity.getProperty()) && field[0].equals(joinEntity.getFKProperty())) {
							newField = joinEntity.getEntityName() + "." + field[1];
						}
					}
				}
				if (sField.equals(queryEntityType.getPrimaryKey().getName())) {
					fieldIndexMap.put(newField, 0);
					newFields.add(newField);
					continue;
				}
				if (sField.endsWith(queryEntityType.getNumberProperty())) {
					fieldIndexMap.put(newField, 1);
					newFields.add(newField);
					continue;
				}
				if (sField.endsWith(queryEntityType.getNameProperty())) {
					fieldIndexMap.put(newField, 2);
					newFields.add(newField);
					continue;
				}
				keyFieldsCount++;
			}
			String orderBy = listShowParameter.getListFilterParameter().getOrderBy();
			// Inline lookups pass false, so the order-by set in createAndSetListShowParameter is
			// used as it stands.
			if (defaultSort) {
				if (StringUtils.isNotEmpty(orderBy) && StringUtils.isNotEmpty(queryEntityType.getNumberProperty())) {
					orderBy = orderBy + "," + String.format(Locale.ROOT, "%s", queryEntityType.getNumberProperty());
				} else if (StringUtils.isEmpty(orderBy) && StringUtils.isNotEmpty(queryEntityType.getNumberProperty())) {
					orderBy = String.format(Locale.ROOT, "%s", queryEntityType.getNumberProperty());
				}
			}
			DynamicObjectCollection queryCollection = QueryEntityHelper.getInstance().getQueryDyoColl(queryEntityType,
					String.join(",", newFields), filters.toArray(new QFilter[0]), orderBy, start, limit);
			FastQueryUtil.assembleData(newFields, start, limit, data, fieldIndexMap, queryCollection, keyFieldsCount);
		}
	}
}
