/*
 * Drives a manual write-off form whose participating bill types, grid columns and filter panels
 * come from a write-off type configuration. Metadata hooks (loadCustomControlMetas, getEntityType,
 * initialize, beforeBindData, onGetControl) add dynamic entry columns and properties. init then
 * reads the selected type and stores per-entry maps as JSON strings in the page cache, which
 * bindEntryData, calcWfFieldCur, startWfManual and the checking helpers read back, so init must
 * run before them. Queries fill each entry grid from its bill, edits to "_cur" fields are checked
 * and scaled across related fields, and manual or automatic write-off is dispatched to the remote
 * WriteOffService, while the IWfManualExtService methods forward to other enabled plugins on the
 * same form.
 */
package kd.bos.ext.scmc.wirteoff.wfmanual;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.scmc.wirteoff.util.WfPluginFactory;
import kd.bos.ext.scmc.wirteoff.wfmanual.common.CreateEntryUtil;
import kd.bos.ext.scmc.wirteoff.wfmanual.common.FilterGridControlUtils;
import kd.bos.ext.scmc.wirteoff.wfmanual.common.WfManualPluginHelper;
import kd.bos.ext.scmc.wirteoff.wfmanual.common.WfManualUtil;
import kd.bos.ext.scmc.wirteoff.wfmanual.consts.CommonConst;
import kd.bos.ext.scmc.wirteoff.wfmanual.consts.WfBillListField;
import kd.bos.ext.scmc.wirteoff.wfmanual.consts.WfManualConst;
import kd.bos.ext.scmc.wirteoff.wfmanual.searcher.WfManualDataReader;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.FormulaEngine;
import kd.bos.isv.ISVService;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @Description: 手工核销标准插件
 **/
public class WfManualPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, IWfManualExtService {
    /**
     * Logs initialization, query and write-off timings.
     */
    private static final Log log = LogFactory.getLog(WfManualPlugin.class);

    /**
     * Sets the write-off type before the default scheme because setDefaultScheme reads the type
     * back from the model through getWfTypeByForm, which throws while the field is empty. The type
     * id comes from the wftypenumber parameter or, failing that, from the first type of the
     * wfGroupNum group.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getModel().setValue("writeofftype", getWfType());
        setDefaultScheme();
    }

    /**
     * Runs init once data is bound, so the page-cache maps exist before the user queries, edits or
     * writes off.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        log.info("开始初始化" + new Date());
        init();
        log.info("完成初始化" + new Date());
        List<WfBillListField> fieldsList = WfManualUtil.getBillListFields(this.getView());
        List<String> list = new ArrayList<>();
        for (int i = 0; i < fieldsList.size(); i++) {
            WfBillListField billListField = fieldsList.get(i);
            for (Map<String, Object> field : billListField.getFields()) {
                String billField = (String) field.get("fieldInitName");
                list.add(billField);
            }
        }
    }

    /**
     * Attaches the runtime edit controls of each dynamic entry to its grid. Group i of the
     * bill-list fields pairs with CommonConst.ENTRY_KEYS[i], so the group order must match the key
     * order used in loadCustomControlMetas, and ENTRY_KEYS must have at least as many keys as
     * there are groups.
     */
    @Override
    public void initialize() {
        super.initialize();
        List<WfBillListField> fieldsList = WfManualUtil.getBillListFields(this.getView());
        for (int i = 0; i < fieldsList.size(); i++) {
            WfBillListField billListField = fieldsList.get(i);
            //构建dynamic entryap
            EntryAp dynamicEntryAp = CreateEntryUtil.createDynamicEntryAp(CommonConst.ENTRY_KEYS[i], billListField);
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl(CommonConst.ENTRY_KEYS[i]);
            List<Control> fieldEdits = ((Container) dynamicEntryAp.buildRuntimeControl()).getItems();
            for (Control fieldEdit : fieldEdits) {
                fieldEdit.setView(this.getView());
                entryGrid.getItems().add(fieldEdit);
            }
            this.getView().createControlIndex(fieldEdits);
        }
    }

    /**
     * Hooks F7 pre-selection for the scheme and type fields, and item clicks on three toolbars.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addF7Listener(this, "wfscheme", "writeofftype");
        this.addItemClickListeners("toolbarap");
        this.addItemClickListeners("formconf");
        this.addItemClickListeners("toolbarap_a");
    }

    /**
     * 给控件添加F7监听
     *
     * @param form
     * @param f7Name
     */
    private void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        // Casts each named control to BasedataEdit; a key with no control in the view yields null
        // and is skipped, so the same key list works on layouts that lack one of the fields.
        for (String f7Key : f7Name) {
            BasedataEdit f7Control = (BasedataEdit) this.getView().getControl(f7Key);
            if (null != f7Control) {
                f7Control.addBeforeF7SelectListener(form);
            }
        }
    }

    /**
     * Only the two record buttons are handled here: btnhistorywf opens the whole record list, and
     * btncurwf opens the records of the current user's latest write-off run.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("btnhistorywf".equals(itemKey)) {
            viewHistory();
        } else if ("btncurwf".equals(itemKey)) {
            viewCurrent();
        }
    }

    /**
     * Reacts to operations after they ran. A failed query leaves the grids untouched; a successful
     * one re-runs init so the filter panels and cached maps match the current type, collapses the
     * query panel and reloads every entry. wfauto dispatches the automatic run before the result
     * is checked, and only a successful result reloads the grids and shows the current-record
     * button.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        String key = event.getOperateKey();
        if ("query".equals(key)) {
            long start = System.currentTimeMillis();
            OperationResult result = event.getOperationResult();
            if (!result.isSuccess()) {
                return;
            }
            init();
            Container queryPanel = (Container) this.getControl("querypanel");
            queryPanel.setCollapse(true);
            this.bindEntryData();
            long end = System.currentTimeMillis();
            log.info("查询时间:" + (end - start) + "ms");
        } else if ("wfmanual".equals(key)) {
            this.startWfManual(event.getOperationResult());
        } else if ("wfauto".equals(key)) {
            this.startAutoManual();
            if (event.getOperationResult().isSuccess()) {
                this.bindEntryData();
                this.getView().setVisible(Boolean.TRUE, new String[]{"btncurwf"});
            }
        } else if ("btnrefresh".equals(key)) {
            this.init();
        }
    }

    /**
     * Restricts the scheme list to schemes of the type currently on the form, where
     * getWfTypeByForm throws if no type is set, and hands the type list to beforeF7WfType.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        if ("wfscheme".equals(fieldKey)) {
            QFilter wfTypef = new QFilter("writeofftype", "=", this.getWfTypeByForm());
            showParameter.getListFilterParameter().getQFilters().add(wfTypef);
        } else if ("writeofftype".equals(fieldKey)) {
            this.beforeF7WfType(e);
        }
    }

    /**
     * Every property change first goes through calcWfFieldCur and writeOffMethodChanged before the
     * name-specific branches. Ticking single disables the automatic write-off button. Clearing the
     * write-off type is undone: the old value is written back between beginInit and endInit so
     * that the restore does not re-enter this handler, and an error is shown. Any other new type
     * clears the scheme, picks a default one and rebuilds the cached maps with init.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String name = e.getProperty().getName();
        this.calcWfFieldCur(e);
        this.writeOffMethodChanged(name);
        if ("single".equals(name)) {
            if ((boolean) this.getModel().getValue("single")) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"btnautowf"});
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[]{"btnautowf"});
            }
        } else if ("writeofftype".equals(name)) {
            //避免清空核销类型时，重新初始化页面
            ChangeData changeData = e.getChangeSet()[0];
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            if (newValue == null) {
                model.beginInit();
                model.setValue("writeofftype", oldValue);
                model.endInit();
                this.getView().showErrorNotification(ResManager.loadKDString("核销类别不能为空。", "WfManualPlugin_8", "bos-ext-scmc", new Object[0]));
                return;
            }
            this.getModel().setValue("wfscheme", null);
            setDefaultScheme();
            init();
        }
    }

    /**
     * Supplies column metadata for the dynamic entries before the form is built. The type number
     * comes from the wftypenumber parameter; otherwise the first type, by entry seq, of the group
     * named by wfGroupNum is used. A missing group parameter or an empty group aborts with a
     * business error. The helper returns one field group per participating bill, and group i
     * becomes the columns of ENTRY_KEYS[i].
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        Object source = e.getSource();
        FormShowParameter formParam = (FormShowParameter) source;
        Map<String, Object> customParams = ((FormShowParameter) source).getCustomParams();
        String wftypenumber = (String) customParams.get("wftypenumber");
        //如果没传核销类别，检查是否有传分组，从分组中查找一个来用,并列出所有字段动态添加分录
        if (wftypenumber == null) {
            String wfGroupNum = (String) customParams.get("wfGroupNum");
            if (wfGroupNum == null) {
                throw new KDBizException(ResManager.LoadKDString("请先在界面绑定的菜单中维护核销类别分组参数", "bos-ext-scmc"));
            }
            DynamicObjectCollection wfTypes = QueryServiceHelper.query("msmod_recordtypegroup", "entryentity.wftype.number", new QFilter[]{new QFilter("number", "=", wfGroupNum)}, "entryentity.seq");
            if (wfTypes.isEmpty()) {
                throw new KDBizException(ResManager.LoadKDString("未找到界面配置的核销类别分组", "bos-ext-scmc"));
            }
            wftypenumber = wfTypes.get(0).getString("entryentity.wftype.number");
        }

        WfManualPluginHelper helper = new WfManualPluginHelper(this.getView());
        //动态添加字段
        List<WfBillListField> fieldsList = helper.init(wftypenumber, formParam);
        for (int i = 0; i < fieldsList.size(); i++) {
            WfBillListField billListField = fieldsList.get(i);
            //构建dynamic entryap
            EntryAp entryAp = CreateEntryUtil.createDynamicEntryAp(CommonConst.ENTRY_KEYS[i], billListField);
            Map<String, Object> mapEntry = new HashMap<>(16);
            mapEntry.put("id", CommonConst.ENTRY_KEYS[i]);  //分录控件标识
            mapEntry.put("columns", entryAp.createControl().get("columns"));
            e.getItems().add(mapEntry);
        }
    }

    /**
     * Replaces the form's entity type with a clone on which the helper registers the dynamic
     * properties, so the configured entry fields have backing properties in the model. A clone
     * failure is rethrown as KDException.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp,
                    new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
        }
        WfManualPluginHelper helper = new WfManualPluginHelper(this.getView());
        helper.registDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }


    /**
     * Repeats the control attachment done in initialize just before data binding: each dynamic
     * entry's runtime edits get this view and are appended to the grid keyed by ENTRY_KEYS[i].
     */
    @Override
    public void beforeBindData(EventObject e) {
        List<WfBillListField> fieldsList = WfManualUtil.getBillListFields(this.getView());
        for (int i = 0; i < fieldsList.size(); i++) {
            WfBillListField billListField = fieldsList.get(i);
            //构建dynamic entryap
            EntryAp dynamicEntryAp = CreateEntryUtil.createDynamicEntryAp(CommonConst.ENTRY_KEYS[i], billListField);
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl(CommonConst.ENTRY_KEYS[i]);
            List<Control> fieldEdits = ((Container) dynamicEntryAp.buildRuntimeControl()).getItems();
            for (Control fieldEdit : fieldEdits) {
                fieldEdit.setView(this.getView());
                entryGrid.getItems().add(fieldEdit);
            }
            this.getView().createControlIndex(fieldEdits);
        }
        log.info("加载字段成功");
    }

    /**
     * Builds controls on request from the billListFields custom parameter, a JSON array of field
     * groups; without that parameter nothing is built. Each field of group i goes to the helper
     * together with ENTRY_KEYS[i].
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        WfManualPluginHelper helper = new WfManualPluginHelper(this.getView());
        String billListFields = (String) getView().getFormShowParameter().getCustomParam("billListFields");
        if (StringUtils.isEmpty(billListFields)) {
            return;
        }
        List<WfBillListField> fieldsList = JSONObject.parseArray(billListFields, WfBillListField.class);
        for (int i = 0; i < fieldsList.size(); i++) {
            WfBillListField billListField = fieldsList.get(i);
            for (Map<String, Object> field : billListField.getFields()) {
                helper.buildPropTwo(CommonConst.ENTRY_KEYS[i], field, e);
            }
        }
    }

    /**
     * Checks a typed value against the row value of the decimal property named by the edited key
     * with "_cur" removed. The posted value is parsed from a string. Example: with a row value of
     * 100, input -5 gives a negative product and is cancelled for a sign mismatch, and input 150
     * is cancelled because |150| > |100|. The two checks run independently, so one input can raise
     * both notifications, and each cancel redraws the cell from the unchanged model.
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        Object fieldValue = e.getValue();
        String key = ((Control) e.getSource()).getKey();
        MainEntityType dataEntityType = (MainEntityType) this.getView().getModel().getDataEntity().getDataEntityType();
        Map<String, IDataEntityProperty> properties = dataEntityType.getAllFields();
        IDataEntityProperty fieldProp = properties.get(key);
        if (fieldProp == null) {
            return;
        }
        String proName = fieldProp.getName();
        String wfMainField = proName.replace("_cur", "");
        // The sibling is looked up in the edited field's own entity, so both fields must sit in
        // the same entry; without a sibling no check runs.
        IDataEntityProperty property = (IDataEntityProperty) fieldProp.getParent().getProperties().get(wfMainField);
        if (property != null) {
            if (fieldValue != null && property instanceof DecimalProp) {
                BigDecimal curMainWfFieldNewValue = new BigDecimal((String) fieldValue);
                BigDecimal wfMainValue = (BigDecimal) this.getModel().getValue(wfMainField, e.getRowIndex());
                boolean judge = (wfMainValue.multiply(curMainWfFieldNewValue)).compareTo(BigDecimal.ZERO) < 0;
                if (judge) {
                    //符号不一致
                    e.setCancel(true);
                    this.getView().updateView(proName, e.getRowIndex());
                    this.getView().showErrorNotification(fieldProp.getDisplayName().getLocaleValue() + "," +
                            property.getDisplayName().getLocaleValue() + ResManager.loadKDString("需保持符号一致", "WfManualPlugin_1", "bos-ext-scmc", new Object[0]));
                }
                //当前行值不允许大于主方值
                if ((curMainWfFieldNewValue.abs()).compareTo(wfMainValue.abs()) > 0) {
                    e.setCancel(true);
                    this.getView().updateView(proName, e.getRowIndex());
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s不能超过%s。", "WfManualPlugin_1", "bos-ext-scmc", new Object[0]), fieldProp.getDisplayName().getLocaleValue_zh_CN(), property.getDisplayName().getLocaleValue()));
                }
            }
        }
    }

    /**
     * Collects extra filter-grid columns from the other enabled plugins of this form that
     * WfPluginFactory resolves to IWfManualExtService. This class itself is skipped, so the call
     * does not recurse into itself; null or empty results add nothing.
     */
    @Override
    public List<Map<String, Object>> addFilterGrid(String entityNumber) {
        List<Map<String, Object>> list = new ArrayList<>(16);
        List<Plugin> plugins = this.getView().getFormShowParameter().getFormConfig().getPlugins();
        for (Plugin plugin : plugins) {
            String className = plugin.getClassName();
            if (plugin.isEnabled() && !this.getClass().getName().equals(className)) {
                IWfManualExtService pagePlugin = WfPluginFactory.getPlugin(className);
                if (pagePlugin != null) {
                    List<Map<String, Object>> results = pagePlugin.addFilterGrid(entityNumber);
                    if (!CollectionUtils.isEmpty(results)) {
                        list.addAll(results);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Returns the confirmation text shown when entry totals differ; its %s receives the display
     * name collected in startWfManual. When several extension plugins answer, the last one in
     * plugin order wins.
     */
    @Override
    public String wfManualConfirmMessage() {
        String message = ResManager.loadKDString("存在主方辅方%s不一致的数据，请重新选择。", "WfManualPlugin_4", "bos-ext-scmc", new Object[0]);
        List<Plugin> plugins = this.getView().getFormShowParameter().getFormConfig().getPlugins();
        for (Plugin plugin : plugins) {
            String className = plugin.getClassName();
            if (plugin.isEnabled() && !this.getClass().getName().equals(className)) {
                IWfManualExtService pagePlugin = WfPluginFactory.getPlugin(className);
                if (pagePlugin != null) {
                    message = pagePlugin.wfManualConfirmMessage();
                }
            }
        }
        return message;
    }

    /**
     * Lets extension plugins append QFilters to the list in place; both buildQfilter and
     * bindEntryData call it after adding the type and panel filters.
     */
    @Override
    public void addBillFilter(String curEntryKey, String entityNumber, List<QFilter> billFilters) {
        List<Plugin> plugins = this.getView().getFormShowParameter().getFormConfig().getPlugins();
        for (Plugin plugin : plugins) {
            String className = plugin.getClassName();
            if (plugin.isEnabled() && !this.getClass().getName().equals(className)) {
                IWfManualExtService pagePlugin = WfPluginFactory.getPlugin(className);
                if (pagePlugin != null) {
                    pagePlugin.addBillFilter(curEntryKey, entityNumber, billFilters);
                }
            }
        }
    }

    /**
     * Lets extension plugins change the rows held in the TableValueSetter before bindEntryData
     * inserts them; it is only reached when the query returned at least one row.
     */
    @Override
    public void dealFieldsValueByBiz(TableValueSetter tableValueSetter, String curEntryKey) {
        //支持二开及isv对数据进行操作
        List<Plugin> plugins = this.getView().getFormShowParameter().getFormConfig().getPlugins();
        for (Plugin plugin : plugins) {
            String className = plugin.getClassName();
            if (plugin.isEnabled() && !this.getClass().getName().equals(className)) {
                IWfManualExtService pagePlugin = WfPluginFactory.getPlugin(className);
                if (pagePlugin != null) {
                    pagePlugin.dealFieldsValueByBiz(tableValueSetter, curEntryKey);
                }
            }
        }
    }

    /**
     * 核销类别，单据类型控制
     *
     * @param e
     */
    private void beforeF7WfType(BeforeF7SelectEvent e) {
        // With an explicit type number the list shows just that type; otherwise it shows the ids
        // of the types listed in the wfGroupNum group.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        QFilter wfTypeQ = null;
        String wfType = (String) this.getView().getFormShowParameter().getCustomParam("wftypenumber");
        if (wfType == null) {
            String wfGroupNum = (String) this.getView().getFormShowParameter().getCustomParam("wfGroupNum");
            DynamicObjectCollection wfTypes = QueryServiceHelper.query("msmod_recordtypegroup", "entryentity.wftype", new QFilter[]{new QFilter("number", "=", wfGroupNum)}, "entryentity.seq");
            Set<Long> wfTypeIdSet = new HashSet<>(16);
            for (DynamicObject type : wfTypes) {
                wfTypeIdSet.add(type.getLong("entryentity.wftype"));
            }
            wfTypeQ = new QFilter("id", "in", wfTypeIdSet);
        } else {
            wfTypeQ = new QFilter("number", "=", wfType);
        }
        showParameter.getListFilterParameter().getQFilters().add(wfTypeQ);
    }

    /**
     * 获取到缓冲数据
     *
     * @param cacheKey
     * @return
     */
    private Map<String, String> getCacheValue(String cacheKey) {
        // Reads back a JSON map that init wrote to the page cache, such as entrybillmap or
        // entryfilterstrmap.
        String cacheValueStr = this.getPageCache().get(cacheKey);
        return SerializationUtils.fromJsonString(cacheValueStr, Map.class);
    }

    /**
     * 获取到缓冲数据
     *
     * @param cacheKey
     * @return
     */
    private Map<String, String> getCacheMainFieldValue(String cacheKey) {
        // Turns the cached entry-to-main-field map into entry-to-field form. Each value must hold
        // "@@" followed by a tag letter: tag "B" (formula) maps to the fixed curwfdata field, and
        // tag "A" maps to the text before "@@". Example: "billentry.qty@@A" becomes
        // "billentry.qty"; any other tag leaves the entry out of the result.
        String cacheValueStr = this.getPageCache().get(cacheKey);
        Map<String, String> cacheValueMap = SerializationUtils.fromJsonString(cacheValueStr, Map.class);
        Map<String, String> mainFiled = new HashMap<>(16);
        for (Map.Entry<String, String> entry : cacheValueMap.entrySet()) {
            String value = entry.getValue();
            String[] split = value.split("@@");
            if ("B".equals(split[1])) {
                mainFiled.put(entry.getKey(), "curwfdata");
            } else if ("A".equals(split[1])) {
                mainFiled.put(entry.getKey(), split[0]);
            }
        }
        return mainFiled;
    }

    /**
     * 获取到缓冲数据
     *
     * @param cacheKey
     * @return
     */
    private Map<String, List<String>> getCacheValueList(String cacheKey) {
        // Same as getCacheValue but for maps whose values are lists, such as entrywffieldmap and
        // entrywffieldpremap.
        String cacheValueStr = this.getPageCache().get(cacheKey);
        return SerializationUtils.fromJsonString(cacheValueStr, Map.class);
    }

    /**
     * Rebuilds the per-entry configuration from the write-off type on the form and stores it in
     * the page cache. Bill entries are taken in seq order, and for each participating bill it
     * records the bill type, the main write-off field, the write-off field keys, the "_cur" assist
     * fields found on the form and the configured filter text, and it sets up the filter panel.
     * wfcount records how many bills took part.
     */
    private void init() {
        Long wfTypeId = getWfTypeByForm();
        DynamicObject wfTypeDyc = BusinessDataServiceHelper.loadSingle(wfTypeId, "msmod_writeofftype");
        DynamicObjectCollection writeOffBillEntities = wfTypeDyc.getDynamicObjectCollection("writeoffbillentry");
        Map<String, String> entryBillMap = new HashMap<>(16);     //entry与单据标识映射key:entry,value:单据标识
        Map<String, String> entryWfMainFieldMap = new HashMap<>(16); //分录与关联的核销字段
        Map<String, List<String>> entryWfFieldMap = new HashMap<>(16); //分录与核销计算字段
        Map<String, List<String>> entryWfFieldPreMap = new HashMap<>(16);//辅助字段
        Map<String, String> entryFilterStrMap = new HashMap<>(16); //entry对应的过滤条件
        //按顺序显示分录
        Collections.sort(writeOffBillEntities, Comparator.comparingInt(entry -> entry.getInt("seq")));
        int i = 0;
        for (DynamicObject writeOffBillEntry : writeOffBillEntities) {
            String suffix = this.getSuffix(i);
            String curEntryKey = "entry" + suffix;
            curEntryKey = this.getEntryKey(curEntryKey);
            // i is not incremented for a skipped bill, so the next participating bill reuses this
            // suffix and suffixes stay contiguous across participating bills.
            if (writeOffBillEntry.getBoolean("isautogenerate") || !writeOffBillEntry.getBoolean("isinvolved")) {
                //自动生成或不参与的分录，跳过
                continue;
            }
            String entityNum = writeOffBillEntry.getDynamicObject("writeoffbilltype").getString("number");
            entryBillMap.put(curEntryKey, entityNum);//参与方
            DynamicObjectCollection subEntries = writeOffBillEntry.getDynamicObjectCollection("wffieldsubentry");
            for (DynamicObject writeOffColumnEntry : subEntries) {
                String wfFieldKey = writeOffColumnEntry.getString("writeofffieldkey");
                String valueMethod = writeOffColumnEntry.getString("valuemethod");
                String formula = writeOffColumnEntry.getString("calformuladesc_tag");
                // Only calc fields set the main field, and if several sub-entries are calc fields
                // the last one overwrites the earlier ones. Value methods B and C store the
                // formula text tagged "@@B" and list curwfdata among the fields; other methods
                // store the field key tagged "@@A".
                if (writeOffColumnEntry.getBoolean("writeoffcalcfield")) {
                    //核销计算字段,保存关联的核销字段，如果为公式类的值，特殊处理下
                    if ("C".equals(valueMethod) || "B".equals(valueMethod)) {
                        //表达式
                        entryWfMainFieldMap.put(curEntryKey, formula + "@@" + "B");
                        wfFieldKey = "curwfdata";//表达式返回固定值，做特殊处理
                    } else {
                        entryWfMainFieldMap.put(curEntryKey, wfFieldKey + "@@" + "A");
                    }
                }
                // Every write-off field key, calc or not, is listed for the entry; bindEntryData
                // later pairs these keys with their "_cur" assist columns.
                entryWfFieldMap.putIfAbsent(curEntryKey, new ArrayList<>(16));
                entryWfFieldMap.get(curEntryKey).add(wfFieldKey);
            }

            //根据_cur获取核销字段与辅助字段关联
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(curEntryKey);
            DataEntityPropertyCollection properties = entryEntity.getDynamicObjectType().getProperties();
            entryWfFieldPreMap.putIfAbsent(curEntryKey, new ArrayList<>(16));

            // A property counts as an assist field when its name contains the suffix, the text
            // from the first occurrence of the suffix onward ends with "_cur", and the same name
            // with "_cur" removed is also a property of this entry. Properties without the suffix
            // are ignored. calcWfFieldCur uses this list to rescale sibling fields.
            for (IDataEntityProperty item : properties) {
                String keyName = item.getName();
                int prefixIndex = keyName.indexOf(suffix);
                if (prefixIndex == -1) {
                    //动态控件里可能有用户自己添加的字段，跳过此类字段
                    continue;
                }
                //如果对应的字段也存在，认为是核销辅助字段
                boolean containsWfField = properties.containsKey(item.getName().replace("_cur", ""));
                keyName = keyName.substring(prefixIndex);
                if (containsWfField && keyName.startsWith(suffix) && keyName.endsWith("_cur")) {
                    entryWfFieldPreMap.get(curEntryKey).add(item.getName());
                }
            }
            //构建过滤控件
            this.initFilterGrid(entityNum, suffix);
            //获取对应的过滤条件
            String billFilterStr = writeOffBillEntry.getString("filterconditiondesc_tag");
            entryFilterStrMap.put(curEntryKey, billFilterStr);
            // Counted only after a participating bill is fully processed; the final value becomes
            // wfcount, which bounds every later per-entry loop.
            i++;
        }
        // These keys are the state shared with bindEntryData, calcWfFieldCur, startWfManual,
        // getEntryIdCurMainFieldValueMaps, getConditionsMap and viewCurrent; recordentity holds
        // the number of the write-off record bill.
        this.getPageCache().put("entrybillmap", SerializationUtils.toJsonString(entryBillMap));
        this.getPageCache().put("wfcount", String.valueOf(i));
        this.getPageCache().put("entrywfmainfieldmap", SerializationUtils.toJsonString(entryWfMainFieldMap));
        this.getPageCache().put("entrywffieldmap", SerializationUtils.toJsonString(entryWfFieldMap));
        this.getPageCache().put("entrywffieldpremap", SerializationUtils.toJsonString(entryWfFieldPreMap));
        this.getPageCache().put("entryfilterstrmap", SerializationUtils.toJsonString(entryFilterStrMap));
        this.getPageCache().put("recordentity", wfTypeDyc.getDynamicObject("writeoffrecordbill").getString("number"));
    }

    /**
     * 获取核销类别
     *
     * @return
     */
    private Long getWfType() {
        // Resolves the type id for a new form: the wftypenumber parameter, else the first type of
        // the wfGroupNum group by entry seq, and then the first primary key whose number matches.
        // Both get(0) calls need the group entry and the type to exist.
        String wfType = (String) this.getView().getFormShowParameter().getCustomParam("wftypenumber");
        if (wfType == null) {
            String wfGroupNum = (String) this.getView().getFormShowParameter().getCustomParam("wfGroupNum");
            DynamicObjectCollection wfTypes = QueryServiceHelper.query("msmod_recordtypegroup", "entryentity.wftype.number", new QFilter[]{new QFilter("number", "=", wfGroupNum)}, "entryentity.seq");
            wfType = wfTypes.get(0).getString("entryentity.wftype.number");
        }
        List<Object> wfTypeId = QueryServiceHelper.queryPrimaryKeys("msmod_writeofftype", new QFilter[]{new QFilter("number", "=", wfType)}, (String) null, 1);
        return (Long) wfTypeId.get(0);
    }

    private Long getWfTypeByForm() {
        // Reads the id of the type currently selected on the form. An empty field raises a
        // business error, which also stops init, setDefaultScheme and both write-off runs.
        DynamicObject wfType = (DynamicObject) this.getModel().getValue("writeofftype");
        if (wfType == null) {
            throw new KDBizException(ResManager.loadKDString("核销类别不能为空。", "WfManualPlugin_8", "bos-ext-scmc", new Object[0]));
        }
        return wfType.getLong("id");
    }

    private String getSuffix(int index) {
        // Builds the entry suffix from a character offset: index 0 gives "_" followed by
        // MIN_SUFFIX, and index 2 gives "_" followed by the character two code points later. Entry
        // keys, filter controls, labels and field names all end in this suffix.
        return "_" + (char) (WfManualConst.MIN_SUFFIX.charValue() + index);
    }

    private void initFilterGrid(String entityNumber, String suffix) {
        // The plain control key is tried first, and the key prefixed with the ISV id is used when
        // the plain one is not found.
        String filterCtl = "filter" + suffix;
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(filterCtl);
        if (filterGrid == null) {
            filterGrid = (FilterGrid) this.getView().getControl(ISVService.getISVInfo().getId() + filterCtl);
        }
        // Binds the panel to the bill entity, then appends columns from extension plugins to its
        // filter column list in place.
        FilterGridControlUtils.setFilterControlType(filterGrid, entityNumber);
        List<Map<String, Object>> maps = this.addFilterGrid(entityNumber);
        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        filterColumns.addAll(maps);
        String billNameCtl = "filtername" + suffix;
        Label billNameLab = (Label) this.getControl(billNameCtl);
        if (billNameLab == null) {
            billNameLab = (Label) this.getView().getControl(ISVService.getISVInfo().getId() + billNameCtl);
        }
        // The label shows the bill's display name, and the panel is enabled and refreshed so the
        // new entity's fields can be used.
        billNameLab.setText(EntityMetadataCache.getDataEntityType(entityNumber).getDisplayName().getLocaleValue());
        this.getView().setEnable(Boolean.TRUE, new String[]{filterCtl});
        this.getView().updateView(filterCtl);
    }

    /**
     * 过滤面板控件：共有插件时控件标识带isv前缀
     */
    private FilterGrid getFilterGrid(String suffix) {
        // Used after init, when the panel already carries the bill entity number that callers read
        // with getEntityNumber.
        FilterGrid filterGrid = (FilterGrid) this.getControl("filter" + suffix);
        if (filterGrid == null) {
            filterGrid = (FilterGrid) this.getView().getControl(ISVService.getISVInfo().getId() + "filter" + suffix);
        }
        return filterGrid;
    }

    /**
     * 构建核销单据过滤条件
     *
     * @param billType
     * @param suffix
     * @return
     */
    private List<QFilter> buildQfilter(String billType, String suffix) {
        // Used by checkSelectDataQfilter to re-apply, at write-off time, the filters the grid was
        // loaded with: the configured condition for the entry, the current panel condition and
        // extension filters. The entity number is taken from the panel.
        String curEntryKey = "entry" + suffix;
        curEntryKey = this.getEntryKey(curEntryKey);
        FilterGrid filterGrid = this.getFilterGrid(suffix);
        String entityNumber = filterGrid.getEntityNumber();
        List<QFilter> billFilters = new ArrayList<>(16);
        //核销类别中过滤条件
        Map<String, String> entryFilterStrMap = this.getCacheValue("entryfilterstrmap");
        String wfCfgFilter = entryFilterStrMap.get(curEntryKey);
        QFilter wfCfgs = FilterGridControlUtils.crFilterTextToQfilter(entityNumber, wfCfgFilter);
        billFilters.add(wfCfgs);

        //单据过滤条件
        String filterText = FilterGridControlUtils.getFilterTextByControl(filterGrid);
        QFilter curBillFilter = FilterGridControlUtils.filterTextToQfilter(entityNumber, filterText);
        billFilters.add(curBillFilter);

        //扩展过滤
        this.addBillFilter(curEntryKey, entityNumber, billFilters);
        return billFilters;
    }

    /**
     * Reloads each participating entry grid up to wfcount. For each one it clears the rows, builds
     * filters from the type configuration, the panel and extensions, requires org and date
     * conditions, maps form columns to bill fields and reads matching rows through
     * WfManualDataReader. Rows are inserted in one batch between beginInit and endInit, so
     * per-field change handling such as calcWfFieldCur does not run for each loaded value;
     * extensions see the rows before insertion.
     */
    private void bindEntryData() {
        //从缓冲获取单据过滤条件，执行查询数据
        String wfCount = this.getView().getPageCache().get("wfcount");
        for (int i = 0; i < Integer.parseInt(wfCount); i++) {
            String suffix = this.getSuffix(i);
            String curEntryKey = "entry" + suffix;
            curEntryKey = this.getEntryKey(curEntryKey);
            // Deleting first means a query that now matches nothing leaves the grid empty.
            this.getModel().deleteEntryData(curEntryKey);
            FilterGrid filterGrid = this.getFilterGrid(suffix);
            String entityNumber = filterGrid.getEntityNumber();
            List<QFilter> billFilters = new ArrayList<>(16);
            //核销类别中过滤条件
            Map<String, String> entryFilterStrMap = this.getCacheValue("entryfilterstrmap");
            String wfCfgFilter = entryFilterStrMap.get(curEntryKey);
            QFilter wfCfgs = FilterGridControlUtils.crFilterTextToQfilter(entityNumber, wfCfgFilter);
            billFilters.add(wfCfgs);
            //单据过滤条件
            String filterText = FilterGridControlUtils.getFilterTextByControl(filterGrid);
            QFilter curBillFilter = FilterGridControlUtils.filterTextToQfilter(entityNumber, filterText);
            billFilters.add(curBillFilter);

            //扩展过滤
            this.addBillFilter(curEntryKey, entityNumber, billFilters);
            //加载数据前过滤,事先校验是否增加组织，日期控件
            this.checkOrgAndDateFilter(entityNumber, billFilters);
            //获取对应单据的所有字段
            Map<String, String> billFormFieldMap = new HashMap<>(16);//单据字段key，表单字段value
            // getBillFields fills billFormFieldMap as a side effect; the map then drives the
            // assist-field pairing and is passed to the reader.
            List<String> formFields = this.getBillFields(suffix, curEntryKey, entityNumber, billFormFieldMap);
            Map<String, List<String>> entryWfMap = this.getCacheValueList("entrywffieldmap");
            List<String> wfFields = entryWfMap.get(curEntryKey);
            // An entry with no listed write-off fields gets an empty list, so no assist pairs are
            // built for it.
            if (wfFields == null) {
                wfFields = new ArrayList<>(16);
            }
            Map<String, String> entryWfMainFieldMap = this.getCacheValue("entrywfmainfieldmap");
            String wfMainField = entryWfMainFieldMap.get(curEntryKey);
            //获取核销字段与辅字段映射
            Map<String, String> wfFieldAssistField = this.getWfFieldAssistFieldMap(curEntryKey, billFormFieldMap, wfFields);
            //批量加载数据
            WfManualDataReader wfManualDataReader = new WfManualDataReader(entityNumber, wfMainField, wfCfgFilter, curEntryKey);
            wfManualDataReader.setBillFilters(billFilters);
            TableValueSetter tableValueSetter = wfManualDataReader.createTableValueSetter(formFields, billFormFieldMap, wfFieldAssistField);
            this.getModel().beginInit();
            // With no rows, neither the extensions nor the batch insert are called, but the grid
            // is still redrawn empty.
            int rowCount = tableValueSetter.getCount();
            if (rowCount != 0) {
                //业务拓展进行数据处理
                this.dealFieldsValueByBiz(tableValueSetter, curEntryKey);
                ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(curEntryKey, tableValueSetter);
            }
            this.getModel().endInit();
            this.getView().updateView(curEntryKey);
        }
    }

    /**
     * 单据过滤必须包含组织和日期条件
     *
     * @param entityNumber
     * @param billFilters
     */
    private void checkOrgAndDateFilter(String entityNumber, List<QFilter> billFilters) {
        // Combines all filters under a "1=1" seed so that one expression string holds every
        // condition, then parses its variable names. A variable resolves to "entity.field" when
        // its first segment names an entity of the bill, and to its first segment alone otherwise;
        // for example "billentry.material.number" gives "billentry.material". At least one
        // resolved property must be an OrgProp and one a DateTimeProp, from any filter layer, or
        // the load is refused.
        QFilter qFilter = new QFilter("1", "=", 1);
        for (QFilter filter : billFilters) {
            qFilter.and(filter);
        }
        BOSExpression bosExpression = new BOSExpression(qFilter.toString());
        Set<String> vars = bosExpression.getVars();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        //获取到该实体的所有字段
        Map<String, IDataEntityProperty> fieldMap = getEntityPropertyMap(entityNumber, allEntities);
        Set<String> entryNames = allEntities.keySet();
        boolean isOrg = false;
        boolean isDate = false;
        for (String field : vars) {
            String[] spitFields = field.split("\\.");
            String spitField = spitFields[0];
            String fieldName;
            if (spitFields.length > 1 && entryNames.contains(spitField)) {
                //分录
                fieldName = spitField + "." + spitFields[1];
            } else {
                fieldName = spitField;
            }
            IDataEntityProperty property = fieldMap.get(fieldName);
            if (property instanceof OrgProp) {
                isOrg = true;
            }
            if (property instanceof DateTimeProp) {
                isDate = true;
            }
        }
        if (isOrg && isDate) {
            return;
        }
        String name = dataEntityType.getDisplayName().getLocaleValue();
        throw new KDBizException(String.format(ResManager.loadKDString("单据(%s)需要增加组织和日期过滤条件。", "WfManualPlugin_9", "bos-ext-scmc", new Object[0]), name));
    }

    /**
     * 获取实体对应所有字段
     *
     * @param entityNumber
     * @param allEntities
     * @return
     */
    private Map<String, IDataEntityProperty> getEntityPropertyMap(String entityNumber, Map<String, EntityType> allEntities) {
        // Header fields of the bill keep their bare key, and fields of every other entity become
        // "entity.field", matching the keys checkOrgAndDateFilter looks up. When two entities
        // produce the same key, the later one in map order overwrites the earlier.
        Map<String, IDataEntityProperty> fieldMap = new HashMap<>(16);
        for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
            String entryKey = entry.getKey();
            EntityType value = entry.getValue();
            Map<String, IDataEntityProperty> fields = value.getFields();
            for (Map.Entry<String, IDataEntityProperty> fieldEntry : fields.entrySet()) {
                String fieldKey = fieldEntry.getKey();
                IDataEntityProperty property = fieldEntry.getValue();
                if (entityNumber.equals(entryKey)) {
                    fieldMap.put(fieldKey, property);
                } else {
                    String keyResult = entryKey + "." + fieldKey;
                    fieldMap.put(keyResult, property);
                }
            }
        }
        return fieldMap;
    }

    /**
     * 根据单据，获取组织过滤条件
     *
     * @param entityNumber
     * @return
     */
    private QFilter getOrgFilter(String entityNumber) {
        // Limits the bill's main organization field to the organizations the current user has
        // joined; getConditionsMap sends its text form to the automatic run.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        String mainOrg = dataEntityType.getMainOrg();
        List<Long> orgsUserJoinOrg = UserServiceHelper.getOrgsUserJoin(UserServiceHelper.getCurrentUserId());
        return new QFilter(mainOrg, "in", orgsUserJoinOrg);
    }

    /**
     * 获取单据的所有字段
     *
     * @param suffix
     * @param curEntryKey
     * @param entityNumber
     * @param billFormFieldMap
     * @return
     */
    private List<String> getBillFields(String suffix, String curEntryKey, String entityNumber, Map<String, String> billFormFieldMap) {
        // Derives bill field keys from the entry's form properties. A name ending in the suffix,
        // or in the suffix plus "_x", is cut back before that ending, and an ISV prefix is dropped
        // when the bill has a property with the shorter name. Each key is listed once, and each
        // form name is recorded in billFormFieldMap under its key. The returned list keeps only
        // keys that are fields of the bill, while the map keeps all of them.
        List<String> formFields = new ArrayList<>(16);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(curEntryKey);
        DataEntityPropertyCollection properties = entryEntity.getDynamicObjectType().getProperties();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        for (IDataEntityProperty item : properties) {
            String keyName = item.getName();
            if (keyName.endsWith(suffix) || keyName.endsWith("_x")) {
                if (keyName.endsWith("_x")) {
                    keyName = keyName.substring(0, keyName.lastIndexOf(suffix + "_x"));
                } else {
                    keyName = keyName.substring(0, keyName.lastIndexOf(suffix));
                }
                String isvKey = ISVService.getISVInfo().getId() + "_";
                if (keyName.startsWith(isvKey)) {
                    String newKeyName = keyName.substring(isvKey.length());
                    if (dataEntityType.getProperties().containsKey(newKeyName)) {
                        keyName = newKeyName;
                    }
                }
                if (!formFields.contains(keyName)) {
                    formFields.add(keyName);
                }
                billFormFieldMap.put(keyName, item.getName());
            }
        }
        Map<String, IDataEntityProperty> billAllFields = dataEntityType.getAllFields();
        formFields.retainAll(billAllFields.keySet());
        return formFields;
    }

    /**
     * 获取字段所在的分录
     *
     * @param dataEntityType
     * @param field
     * @return
     */
    private String getFieldEntry(MainEntityType dataEntityType, String field) {
        // Returns the name of the entity that owns a bill field path, or null when the path is
        // unknown or has no parent.
        IDataEntityProperty property = dataEntityType.findProperty(field);
        if (property == null) {
            return null;
        }
        IDataEntityType parent = property.getParent();
        if (parent == null) {
            return null;
        }
        return parent.getName();
    }

    /**
     * 核销字段和辅助字段对应关系
     *
     * @param curEntryKey
     * @param billFormFieldMap
     * @param wfFields
     * @return
     */
    private Map<String, String> getWfFieldAssistFieldMap(String curEntryKey, Map<String, String> billFormFieldMap, List<String> wfFields) {
        // Pairs each write-off field with its "_cur" form column. Only the last segment of a path
        // is used, so "billentry.qty" is looked up as qty. When the plain form column exists,
        // "_cur" is inserted before its last two characters, the "_" plus letter from getSuffix,
        // so a column qty_L, L being the suffix letter, becomes qty_cur_L. A pair is kept only if
        // that column exists in the current entry.
        Map<String, String> wfFieldAssistField = new HashMap<>(16);  //核销字段对应的辅助字段（带_cur）
        for (String wfField : wfFields) {
            //分录或者基础资料
            String[] splits = wfField.split("\\.");
            wfField = splits[splits.length - 1];
            String formField = billFormFieldMap.get(wfField);
            String mainField = billFormFieldMap.get(wfField + "_cur");
            if (formField == null && mainField == null) {
                continue;
            }
            String assistWfField;
            if (formField != null) {
                assistWfField = formField.substring(0, formField.length() - 2) + "_cur" + formField.substring(formField.length() - 2);
            } else {
                assistWfField = mainField.substring(0, mainField.length() - 2) + mainField.substring(mainField.length() - 2);
            }
            //校验辅助字段是否是对应分录的字段
            DynamicObjectType curEntryType = this.getModel().getEntryEntity(curEntryKey).getDynamicObjectType();
            boolean containsAssistField = curEntryType.getProperties().containsKey(assistWfField);
            if (containsAssistField) {
                wfFieldAssistField.put(wfField, assistWfField);
            }
        }
        return wfFieldAssistField;
    }

    private void calcWfFieldCur(PropertyChangedArgs e) {
        //自动计算分录核销字段
        String proName = e.getProperty().getName();
        String curEntryKey = e.getProperty().getParent().getName();
        Map<String, List<String>> entryWfPreMap = this.getCacheValueList("entrywffieldpremap");
        List<String> curWfFields = entryWfPreMap.get(curEntryKey);
        if (curWfFields == null) {
            return;
        }
        String wfMainField = proName.replace("_cur", "");
        IDataEntityProperty property = (IDataEntityProperty) e.getProperty().getParent().getProperties().get(wfMainField);
        Map<String, String> entryWfMainFieldMap = this.getCacheMainFieldValue("entrywfmainfieldmap");
        String[] splitWfMainFields = entryWfMainFieldMap.get(curEntryKey).split("\\.");
        String splitWfMainField = splitWfMainFields[splitWfMainFields.length - 1];
        if (property != null && wfMainField.contains(splitWfMainField)) {
            ChangeData[] valueSet = e.getChangeSet();
            for (int i = 0; i < valueSet.length; i++) {
                int rowIndex = valueSet[i].getRowIndex();
                Object newValue = valueSet[i].getNewValue();
                if (newValue instanceof BigDecimal) {
                    BigDecimal curMainWfFieldNewValue = (BigDecimal) newValue;
                    BigDecimal wfMainFieldValue = (BigDecimal) this.getModel().getValue(wfMainField, rowIndex);
                    for (String item : curWfFields) {
                        if (proName.equals(item)) {
                            continue;
                        }
                        BigDecimal wfFieldValue = (BigDecimal) this.getModel().getValue(item.replace("_cur", ""), rowIndex);
                        BigDecimal curWfFieldValue = BigDecimal.ZERO;
                        if (wfMainFieldValue.compareTo(BigDecimal.ZERO) != 0) {
                            int scale = 10;
                            curWfFieldValue = (curMainWfFieldNewValue.multiply(wfFieldValue)).setScale(scale, RoundingMode.HALF_UP).divide(wfMainFieldValue, scale, RoundingMode.HALF_UP);
                        }
                        // Each write happens between beginInit and endInit so that setting the
                        // sibling does not re-enter this method through propertyChanged; the cell
                        // is then redrawn explicitly.
                        this.getModel().beginInit();
                        this.getModel().setValue(item, curWfFieldValue);
                        this.getModel().endInit();
                        this.getView().updateView(item, rowIndex);
                    }
                }
            }
        }
    }

    /**
     * 自动核销
     */
    private void startAutoManual() {
        //取到界面核销排序及核销类别配置信息
        Map<String, Object> schemaMap = this.buildSchemaSortTypeConfigMap();
        // The remote automatic run receives the form's type id, the scheme and option map, the
        // current time as the write-off date and the per-bill filter conditions from
        // getConditionsMap; no selected row ids are passed.
        Date wfDate = new Date();
        DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "WriteOffService", "startAutoManualWriteOff", new Object[]{this.getWfTypeByForm(), schemaMap, wfDate, this.getConditionsMap(), null});
    }

    /**
     * 手动核销
     */
    private void startWfManual(OperationResult result) {
        // Checks the selection and chooses between immediate write-off and a confirmation. Outside
        // single mode, the first entry and each later entry need at least one selected row; in
        // single mode only the total across all entries must be at least one. Single or whole
        // mode, or equal totals, skip the confirmation.
        String wfCount = this.getPageCache().get("wfcount");
        int count = 0;
        Boolean single = (Boolean) this.getModel().getValue("single");
        Boolean whole = (Boolean) this.getModel().getValue("whole");
        BigDecimal allCountTwo = null;
        Boolean isShowConfirm = Boolean.FALSE;
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < Integer.parseInt(wfCount); i++) {
            String suffix = this.getSuffix(i);
            String entryKey = this.getEntryKey("entry" + suffix);
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl(entryKey);
            int[] rows = entryGrid.getSelectRows();
            count += rows.length;
            if (i == 0 && rows.length < 1 && !single) {
                throw new KDBizException(ResManager.loadKDString("选择的主方单据不能为空，请先选择主方单据。", "WfManualPlugin_2", "bos-ext-scmc", new Object[0]));
            } else if (i > 0 && rows.length < 1 && !single) {
                throw new KDBizException(ResManager.loadKDString("所有参与方单据至少各选择一条数据，请选择单据。", "WfManualPlugin_3", "bos-ext-scmc", new Object[0]));
            }
            BigDecimal allCount = getWfCount(suffix, entryKey, rows, builder, i);
            // A confirmation is needed when any entry's total differs in magnitude from the first
            // one: totals 50, -50 and 50 pass, while 50 followed by 30 does not.
            if (allCountTwo == null || allCountTwo.abs().compareTo(allCount.abs()) == 0) {
                allCountTwo = allCount;
            } else {
                isShowConfirm = Boolean.TRUE;
            }
        }
        if (single && count < 1) {
            throw new KDBizException(ResManager.loadKDString("所有参与方单据至少选择一条数据，请选择单据。", "WfManualPlugin_7", "bos-ext-scmc", new Object[0]));
        }
        //单边核销、整单核销或各方数量一致时，不用确认直接核销
        if (single || whole || !isShowConfirm) {
            // After a direct run the grids are reloaded and the button that lists this run's
            // records is shown.
            this.wfManualDeal();
            this.bindEntryData();
            this.getView().setVisible(Boolean.TRUE, new String[]{"btncurwf"});
        } else {
            String message = this.wfManualConfirmMessage();
            String format = String.format(message, builder.toString());
            this.getView().showConfirm(format, MessageBoxOptions.None, new ConfirmCallBackListener("wfmanual", this));
            // The operation is marked unsuccessful with its message suppressed while the answer is
            // pending; a Yes arrives in confirmCallBack under the id wfmanual.
            result.setSuccess(false);
            result.setShowMessage(false);
        }

    }

    /**
     * Sums the selected rows' "_cur" value of the entry's main field, counting empty cells as
     * zero; a formula main field resolves to curwfdata_cur plus the suffix. For the first entry
     * only, the field's display name is appended to builder to fill the %s of the confirmation
     * text.
     */
    private BigDecimal getWfCount(String suffix, String entryKey, int[] rows, StringBuilder builder, int line) {
        //获取对应的关联核销字段，汇总选中行的本次核销值
        Map<String, String> entryMainFieldMap = this.getCacheMainFieldValue("entrywfmainfieldmap");
        String[] splits = entryMainFieldMap.get(entryKey).split("\\.");
        String formField = splits[splits.length - 1] + "_cur" + suffix;
        String curMainFieldKey = this.getFormField(formField);
        IDataEntityProperty property = this.getModel().getProperty(curMainFieldKey);
        if (property != null && line == 0) {
            String localeValue = property.getDisplayName().getLocaleValue();
            builder.append(localeValue);
        }
        BigDecimal allCount = BigDecimal.ZERO;
        for (int j = 0; j < rows.length; j++) {
            Object value = this.getModel().getValue(curMainFieldKey, rows[j]);
            BigDecimal curMainFieldValue;
            if (value == null) {
                curMainFieldValue = BigDecimal.ZERO;
            } else {
                curMainFieldValue = (BigDecimal) value;
            }
            allCount = allCount.add(curMainFieldValue);
        }
        return allCount;
    }


    /**
     * Handles the answer to the unequal-totals question. Yes runs the same write-off and reload as
     * the direct path in startWfManual and logs timings; any other answer or callback id does
     * nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callbackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        switch (callbackId) {
            case "wfmanual":
                if (MessageBoxResult.Yes.equals(result)) {
                    //确认后执行手工核销
                    long startTime = System.currentTimeMillis();
                    this.wfManualDeal();
                    long endTime1 = System.currentTimeMillis();
                    log.info("手工核销处理时间" + (endTime1 - startTime) + "ms");
                    this.bindEntryData();
                    this.getView().setVisible(Boolean.TRUE, new String[]{"btncurwf"});
                    long endTime = System.currentTimeMillis();
                    log.info("手工核销处理时间2" + (endTime - startTime) + "ms");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 手工核销单据处理
     */
    private void wfManualDeal() {
        //取到界面核销排序及核销类别配置信息
        Map<String, Object> schemaMap = this.buildSchemaSortTypeConfigMap();
        // Sends the manual run: the selected row ids with their "_cur" amounts per entry in suffix
        // order, plus params holding the cached entry-to-bill and entry-to-main-field maps and an
        // index-to-entry-key map that matches position i of the list to its entry.
        // getEntryIdCurMainFieldValueMaps re-checks the bills first and throws before anything is
        // sent if they changed.
        Date wfDate = new Date();
        //核销列表集合
        List<Map<Object, BigDecimal>> curMainFieldValueMaps = getEntryIdCurMainFieldValueMaps();
        Map<String, String> entryBillMap = this.getCacheValue("entrybillmap");
        Map<String, String> entryWfMainFieldMap = this.getCacheValue("entrywfmainfieldmap");
        Map<String, Object> params = new HashMap<>(16);
        params.put("entrybillmap", entryBillMap);
        params.put("entrywfmainfieldmap", entryWfMainFieldMap);
        Map<Integer, String> indexEntryKeyMap = new HashMap<>(16);
        for (int i = 0; i < curMainFieldValueMaps.size(); i++) {
            String entryKey = "entry" + this.getSuffix(i);
            entryKey = this.getEntryKey(entryKey);
            indexEntryKeyMap.put(i, entryKey);
        }
        params.put("entry", indexEntryKeyMap);

        DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "WriteOffService", "startManualWriteOff", new Object[]{this.getWfTypeByForm(), schemaMap, wfDate, curMainFieldValueMaps, params});
    }

    /**
     * Builds an in-memory sort row of msmod_schemeset with the chosen scheme, priority 0 and the
     * option check boxes; it holds the same values as buildSchemaSortTypeConfigMap, but with the
     * scheme object itself rather than its key.
     */
    private DynamicObject buildSchemaSortTypeConfig() {
        EntityType sortType = EntityMetadataCache.getDataEntityType("msmod_schemeset").getAllEntities().get("msmod_scheme_sort");
        DynamicObject sortTypeDyc = new DynamicObject(sortType);
        Object scheme = this.getModel().getValue("wfscheme");
        if (scheme == null) {
            throw new KDBizException(ResManager.loadKDString("核销方案不能为空, 请填写核销方案。", "WfManualPlugin_0", "bos-ext-scmc", new Object[0]));
        }
        sortTypeDyc.set("writeoffscheme", scheme);
        sortTypeDyc.set("priority", 0);
        sortTypeDyc.set("unilateral", this.getModel().getValue("single"));
        sortTypeDyc.set("rbpriority", this.getModel().getValue("redbluefirst"));
        sortTypeDyc.set("equalsfirst", this.getModel().getValue("equalsfirst"));
        sortTypeDyc.set("onlyequals", this.getModel().getValue("onlyequals"));
        sortTypeDyc.set("whole", this.getModel().getValue("whole"));
        return sortTypeDyc;
    }

    /**
     * 构建核销方案，核销类别配置信息
     *
     * @return
     */
    private Map<String, Object> buildSchemaSortTypeConfigMap() {
        // Packs the scheme primary key and the option flags for the remote service; single is sent
        // as unilateral and redbluefirst as rbpriority. An empty scheme raises a business error
        // before any write-off call.
        Map<String, Object> map = new HashMap<>(16);
        Object scheme = this.getModel().getValue("wfscheme");
        if (scheme == null) {
            throw new KDBizException(ResManager.loadKDString("核销方案不能为空, 请填写核销方案。", "WfManualPlugin_0", "bos-ext-scmc", new Object[0]));
        }
        map.put("writeoffscheme", ((DynamicObject) scheme).getPkValue());
        map.put("priority", 0);
        map.put("unilateral", this.getModel().getValue("single"));
        map.put("rbpriority", this.getModel().getValue("redbluefirst"));
        map.put("equalsfirst", this.getModel().getValue("equalsfirst"));
        map.put("onlyequals", this.getModel().getValue("onlyequals"));
        map.put("whole", this.getModel().getValue("whole"));
        return map;
    }

    /**
     * 获取参与分录是数据及对应主表字段值映射
     *
     * @return
     */
    private List<Map<Object, BigDecimal>> getEntryIdCurMainFieldValueMaps() {
        // Builds one map per participating entry, from the bill row id held in the billentryid
        // column to the selected "_cur" amount. Alongside, it collects each row's main-field value
        // from the form, or the "_cur" value when the form has no such column, and passes them to
        // checkBillIsUpdate; checkSelectDataQfilter then confirms that the rows still match the
        // load filters. Rows sharing an id collapse into one key.
        List<Map<Object, BigDecimal>> entryIdCurMainFieldValueMaps = new ArrayList<>(16);
        String wfCount = this.getPageCache().get("wfcount");

        //获取对应的关联核销字段
        Map<String, String> entryMainFieldOneMap = this.getCacheValue("entrywfmainfieldmap");
        // Two views of the same cache entry: the raw "field@@A" or "formula@@B" text for the
        // checks, and the resolved field name for building column keys.
        Map<String, String> entryMainFieldMap = this.getCacheMainFieldValue("entrywfmainfieldmap");
        Map<String, String> entryBillMap = this.getCacheValue("entrybillmap");
        for (int i = 0; i < Integer.parseInt(wfCount); i++) {
            String suffix = this.getSuffix(i);
            String entryKey = this.getEntryKey("entry" + suffix);
            //获取对应的关联核销字段,从界面布局主表处理
            String[] splits = entryMainFieldMap.get(entryKey).split("\\.");
            String formField = splits[splits.length - 1] + "_cur" + suffix;
            String mainField = splits[splits.length - 1] + suffix;
            //分录或基础资料里主表获取
            String mainFieldAll = entryMainFieldOneMap.get(entryKey);
            String curMainFieldKey = this.getFormField(formField);
            String mainFieldKey = this.getFormField(mainField);
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl(entryKey);
            int[] rows = entryGrid.getSelectRows();
            String billType = entryBillMap.get(entryKey);
            Map<Object, BigDecimal> entryIdCurMainFieldValueMap = new HashMap<>(rows.length);
            Map<Object, BigDecimal> entryIdMainFieldValueMap = new HashMap<>(rows.length);
            for (int j = 0; j < rows.length; j++) {
                Object value = this.getModel().getValue(curMainFieldKey, rows[j]);
                BigDecimal curMainFieldValue;
                if (value == null) {
                    curMainFieldValue = BigDecimal.ZERO;
                } else {
                    curMainFieldValue = (BigDecimal) this.getModel().getValue(curMainFieldKey, rows[j]);
                }
                String entryIdKey = "billentryid" + suffix;
                // getFormField switches to the ISV-prefixed column only when the plain one is
                // absent from the model.
                entryIdKey = this.getFormField(entryIdKey);
                Object entryId = this.getModel().getValue(entryIdKey, rows[j]);
                entryIdCurMainFieldValueMap.put(entryId, curMainFieldValue);
                //获取单据当前行主表相关值
                IDataEntityProperty property = this.getModel().getDataEntityType().findProperty(mainFieldKey);
                if (property != null) {
                    Object mainFieldValue = this.getModel().getValue(mainFieldKey, rows[j]);
                    entryIdMainFieldValueMap.put(entryId, mainFieldValue == null ? BigDecimal.ZERO : (BigDecimal) mainFieldValue);
                } else {
                    entryIdMainFieldValueMap.put(entryId, value == null ? BigDecimal.ZERO : (BigDecimal) value);
                }
            }
            // The value check runs before the filter check, and either one throws before the
            // entry's map is added to the result.
            checkBillIsUpdate(splits, mainFieldAll, billType, entryIdMainFieldValueMap);
            //再次根据过滤条件和选择的数据 查询一次，确保核销时，数据包含过滤条件
            checkSelectDataQfilter(entryIdCurMainFieldValueMap.keySet(), billType, mainFieldAll, suffix);
            entryIdCurMainFieldValueMaps.add(entryIdCurMainFieldValueMap);
        }
        return entryIdCurMainFieldValueMaps;
    }

    /**
     * Re-runs the load filters restricted to the selected ids and expects one hit per id; any
     * other count aborts with the refresh message. The id column comes from getMainFieldKeyId, and
     * for a formula main field (tag B) it is taken from the expression through WfManualUtil.
     */
    private void checkSelectDataQfilter(Set<Object> ids, String entityNumber, String wfMainField, String suffix) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        //先取对应的主键名, 获取fk值
        String entryKey = getMainFieldKeyId(dataEntityType, wfMainField);
        if ("B".equals(wfMainField.split("@@")[1])) {
            //表达式时，主键从表达式里获取
            entryKey = WfManualUtil.getEntryKey(entityNumber, wfMainField);
        }
        QFilter qFilter = new QFilter(entryKey, "in", ids);
        List<QFilter> qFilters = new ArrayList<>(4);
        qFilters.add(qFilter);
        qFilters.addAll(this.buildQfilter(entityNumber, suffix));
        DynamicObjectCollection query = QueryServiceHelper.query(entityNumber, entryKey, this.getFilters(qFilters));
        if (query.size() != ids.size()) {
            throw new KDBizException(ResManager.loadKDString("系统检查到单据已被修改，请重新刷新界面。", "WfManualPlugin_5", "bos-ext-scmc", new Object[0]));
        }
    }

    /**
     * Converts the filters to an array, returning null for an empty list.
     */
    private QFilter[] getFilters(List<QFilter> billFilters) {
        QFilter[] billfs = null;
        if (billFilters.size() > 0) {
            billfs = billFilters.toArray(new QFilter[0]);
        }
        return billfs;
    }

    private String getMainFieldKeyId(MainEntityType dataEntityType, String wfMainField) {
        String entryId = null;
        if (wfMainField != null) {
            int lastPointIndex = wfMainField.lastIndexOf(".");
            if (lastPointIndex == -1) {
                entryId = dataEntityType.getPrimaryKey().getName();
            } else {
                entryId = wfMainField.substring(0, lastPointIndex) + ".id";
            }
        } else {
            entryId = dataEntityType.getPrimaryKey().getName();
        }
        return entryId;
    }

    /**
     * 获取到单据最新的主方辅方值，对比是否一致
     *
     * @param splits
     * @param mainFieldAll
     * @param billType
     * @param entryIdMainFieldValueMap
     */
    private void checkBillIsUpdate(String[] splits, String mainFieldAll, String billType, Map<Object, BigDecimal> entryIdMainFieldValueMap) {
        // Compares each selected row's main value on the form with the bill's stored value. The id
        // column is the first path segment plus ".id" for entry fields, "id" for header fields, or
        // the key from WfManualUtil for formulas. A count mismatch means rows are gone and a value
        // mismatch means they changed; both throw the refresh error. For a formula, the stored
        // value is recomputed with FormulaEngine, each field passed under its last segment, so
        // "billentry.price" becomes price; a null result counts as zero.
        String idKey;
        if (splits.length > 1) {
            idKey = splits[0] + ".id";
        } else {
            idKey = "id";
        }
        Boolean isFormula = Boolean.FALSE;
        String mainField = mainFieldAll;
        String expression = "";
        String[] mainFields = mainFieldAll.split("@@");
        if (mainFields.length > 1) {
            if ("B".equals(mainFields[1])) {
                //获取表达式及获取到表达式字段
                String mainFieldExpress = mainFields[0];
                Set<String> expressionField = WfManualUtil.getExpressionField(billType, mainFieldAll);
                String join = String.join(",", expressionField);
                mainField = join;
                isFormula = Boolean.TRUE;
                expression = getExpression(mainFieldExpress);
                //表达式时，fkey 要从表达式里获取
                idKey = WfManualUtil.getEntryKey(billType, mainFieldAll);
            } else if ("A".equals(mainFields[1])) {
                mainField = mainFields[0];
            }
        } else {
            mainField = mainFieldAll;
        }
        QFilter qFilter = new QFilter(idKey, "in", entryIdMainFieldValueMap.keySet());
        DynamicObjectCollection queryList = QueryServiceHelper.query(billType, idKey + "," + mainField, qFilter.toArray());
        if (entryIdMainFieldValueMap.size() != queryList.size()) {
            throw new KDBizException(ResManager.loadKDString("系统检查到单据已被修改，请重新刷新界面。", "WfManualPlugin_5", "bos-ext-scmc", new Object[0]));
        }
        for (DynamicObject query : queryList) {
            BigDecimal value = BigDecimal.ZERO;
            if (isFormula) {
                //以表达式字段的最后一段为变量名计算表达式
                Map<String, Object> args = new HashMap<>(16);
                Set<String> expressionField = WfManualUtil.getExpressionField(billType, mainFieldAll);
                for (String field : expressionField) {
                    Object fieldValue = query.get(field);
                    String[] spit = field.split("\\.");
                    args.put(spit[spit.length - 1], fieldValue);
                }
                Object result = FormulaEngine.execExcelFormula(expression, args);
                value = result == null ? BigDecimal.ZERO : (BigDecimal) result;
            } else {
                BigDecimal result = query.getBigDecimal(mainField);
                value = result == null ? BigDecimal.ZERO : result;
            }
            // The form-side map is keyed by bill row ids, so query.get(idKey) must return values
            // equal to those ids.
            BigDecimal mainFieldValue = entryIdMainFieldValueMap.get(query.get(idKey)); //支持分录对应主表字段
            if (value.compareTo(mainFieldValue) != 0) {
                throw new KDBizException(ResManager.loadKDString("系统检查到单据已被修改，请重新刷新界面。", "WfManualPlugin_5", "bos-ext-scmc", new Object[0]));
            }
        }
    }

    /**
     * 各参与单据的过滤条件，key：单据标识&@&后缀，value：过滤文本&@&核销类别过滤条件&@&组织过滤条件
     *
     * @return
     */
    private Map<String, String> getConditionsMap() {
        // LinkedHashMap keeps the entries in suffix order. The org part is the current user's
        // joined organizations applied to the bill's main org field, not anything typed in the
        // panel.
        Map<String, String> billConditionsMap = new LinkedHashMap<>(16);
        String wfCount = this.getPageCache().get("wfcount");
        for (int i = 0; i < Integer.parseInt(wfCount); i++) {
            String suffix = this.getSuffix(i);
            String curEntryKey = "entry" + suffix;
            curEntryKey = this.getEntryKey(curEntryKey);
            Map<String, String> entryFilterStrMap = this.getCacheValue("entryfilterstrmap");
            String wfCfgFilter = entryFilterStrMap.get(curEntryKey);
            FilterGrid filterGrid = this.getFilterGrid(suffix);
            String filterText = FilterGridControlUtils.getFilterTextByControl(filterGrid);
            String entityNumber = filterGrid.getEntityNumber();
            QFilter qFilter = getOrgFilter(entityNumber);
            String filter = filterText + "&@&" + wfCfgFilter + "&@&" + qFilter.toString();
            billConditionsMap.put(entityNumber + "&@&" + this.getSuffix(i), filter);
        }
        return billConditionsMap;
    }

    /**
     * 根据JSON数据获取计算表达式
     *
     * @param wfMainField
     * @return
     */
    private String getExpression(String wfMainField) {
        // The formula text stored by init is JSON for a CRCondition, and only its expression
        // string is used.
        CRCondition condition = SerializationUtils.fromJsonString(wfMainField, CRCondition.class);
        return condition.getExpression();
    }


    /**
     * 获取字段标识，兼容二开改名
     *
     * @param formField
     * @return
     */
    private String getFormField(String formField) {
        // Returns the plain key when the model has it, else "<isv id>_" plus the key if that
        // exists; otherwise the plain key comes back unchanged even though the model lacks it.
        MainEntityType dataEntityType = this.getView().getModel().getDataEntityType();
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        if (!allFields.containsKey(formField)) {
            //共有插件isv_
            String isvKey = ISVService.getISVInfo().getId();
            String newFormField = isvKey + "_" + formField;
            if (allFields.containsKey(newFormField)) {
                formField = newFormField;
            }
        }
        return formField;
    }

    /**
     * 获取实体关键字，兼容二开改名
     *
     * @param entryKey
     * @return
     */
    private String getEntryKey(String entryKey) {
        // Same resolution as getFormField, applied to entity names instead of fields.
        MainEntityType dataEntityType = this.getView().getModel().getDataEntityType();
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        if (!allEntities.containsKey(entryKey)) {
            //共有插件isv_
            String isvKey = ISVService.getISVInfo().getId();
            String newEntryKey = isvKey + "_" + entryKey;
            if (allEntities.containsKey(newEntryKey)) {
                entryKey = newEntryKey;
            }
        }
        return entryKey;
    }

    /**
     * Keeps the option check boxes consistent: ticking one clears those it conflicts with, so
     * whole clears onlyequals, single, redbluefirst and equalsfirst. Only a change to true acts,
     * so the clears it triggers re-enter propertyChanged with false and stop there. redbluefirst
     * may stay on together with equalsfirst or onlyequals.
     */
    private void writeOffMethodChanged(String method) {
        if ("whole".equals(method) && (boolean) this.getModel().getValue("whole")) {
            this.getModel().setValue("onlyequals", false);
            this.getModel().setValue("single", false);
            this.getModel().setValue("redbluefirst", false);
            this.getModel().setValue("equalsfirst", false);
        } else if ("equalsfirst".equals(method) && (boolean) this.getModel().getValue("equalsfirst")) {
            this.getModel().setValue("onlyequals", false);
            this.getModel().setValue("single", false);
            this.getModel().setValue("whole", false);
        } else if ("onlyequals".equals(method) && (boolean) this.getModel().getValue("onlyequals")) {
            this.getModel().setValue("equalsfirst", false);
            this.getModel().setValue("whole", false);
            this.getModel().setValue("single", false);
        } else if ("single".equals(method) && (boolean) this.getModel().getValue("single")) {
            this.getModel().setValue("whole", false);
            this.getModel().setValue("equalsfirst", false);
            this.getModel().setValue("onlyequals", false);
            this.getModel().setValue("redbluefirst", false);
        } else if ("redbluefirst".equals(method) && (boolean) this.getModel().getValue("redbluefirst")) {
            this.getModel().setValue("single", false);
            this.getModel().setValue("whole", false);
        }
    }

    /**
     * Picks the first enabled scheme of the current type, ordered by number; when there is none,
     * the scheme keeps its current value.
     */
    private void setDefaultScheme() {
        QFilter wfTypef = new QFilter("writeofftype", "=", this.getWfTypeByForm());
        QFilter enablef = new QFilter("enable", "=", Boolean.TRUE);
        List<Object> shemeIds = QueryServiceHelper.queryPrimaryKeys(this.getClass().getName(), "msmod_scheme", new QFilter[]{wfTypef, enablef}, "number", 1);
        if (shemeIds.size() > 0) {
            this.getModel().setValue("wfscheme", shemeIds.get(0));
        }
    }

    /**
     * 查看当前单据的记录
     */
    private void viewCurrent() {
        // Opens the write-off records of the current user's latest run: it finds the highest wfseq
        // among the records they created, then takes each record with that seq. Without records
        // nothing opens. The list is fixed to those ids and hides both filter panels.
        String entityName = this.getPageCache().get("recordentity");
        QFilter creatorf = new QFilter("creator", "=", Long.valueOf(RequestContext.get().getUserId()));
        DynamicObjectCollection wfRecordDycs = QueryServiceHelper.query(entityName, "wfseq", new QFilter[]{creatorf}, "wfseq desc", 1);
        if (wfRecordDycs.isEmpty()) {
            return;
        }
        QFilter wfSeqf = new QFilter("wfseq", "=", wfRecordDycs.get(0).get("wfseq"));
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entityName, new QFilter[]{creatorf, wfSeqf}, (String) null, -1);
        LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
        for (Object id : ids) {
            linkQueryPkIdCollection.addLinkQueryPkId(id);
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        //      设置表单ID（显示哪个表单）
        showParameter.setBillFormId(entityName);
        //      过滤条件
        showParameter.getListFilterParameter().setQFilters(Collections.singletonList(creatorf));
        showParameter.setLinkQueryPkIdCollection(linkQueryPkIdCollection);
        //      指定显示类型
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        //      窗口显示
        this.getView().showForm(showParameter);
    }

    /**
     * 查看历史记录
     */
    private void viewHistory() {
        // Opens the record bill's list in a new main tab with its default filters; recordentity
        // must already be cached by init.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(this.getPageCache().get("recordentity"));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }

}
