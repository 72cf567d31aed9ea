/*
 * Opens a modal stock-ledger query form (im_materialinvacc) for the current bill and passes it the
 * bill's filter values, the field mapping to write back, and settings for the close callback.
 * invokeOperation first fills the shared mapParam, either from a database query configuration when
 * the "newInvqryCfg" parameter is "1" or from the operation's JSON parameter. It then resolves the
 * entry key, the selected row and whether any entry row was produced by conversion. Next it checks
 * required fields and kit product types, builds the filter JSON and adds app-specific expand
 * filters. Most private methods read or mutate mapParam and depend on entrykey, row and rows, so
 * they must run after those are set.
 */
package kd.bos.ext.scmc.operation;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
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
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MaterielProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.operation.helper.NoUpdateFieldsAnalysisExtHelper;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.operate.FormOperate;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

public class InventoryQuery extends FormOperate
{
    private static final Log log = LogFactory.getLog(InventoryQuery.class);

    /**
     * Serves both as the value that turns the new configuration on in im_invdbparam and as the
     * "enabled" flag when querying configuration records.
     */
    private static final String NEWCFG_ENABLE = "1";
    private static final String KEY_METADATAKEY = "metadatakey";
    private static final String KEY_CURRENTMETADATAKEY = "currentmetadatakey";
    private static final String KEY_QFILTER = "qfilter";
    private static final String KEY_UPDATE = "update";
    private static final String KEY_MATCH = "match";
    private static final String KEY_ORDER = "returnorder";
    private static final String KEY_RETURNCLNO = "returncolno";
    private static final String KEY_RETURNCL = "returncol";

    private static final String BD_MATERIAL = "bd_material";

    private static final String IM_MATERIALINVACC = "im_materialinvacc";
    private static final String INVQUERYCONF_META = "im_invqueryconf";
    private static final String CFG_SRCBILLOBJ = "srcbillobj";
    private static final String CFG_SRCBILLENTRY = "srcbillentry";
    private static final String CFG_OPERATEKEY = "operatekey";
    private static final String CFG_ENABLE = "enable";

    private static final String MATERIALINVACC_CALLBACK = "materialinvaccCallBack";
    private static final String CLASS_CALLBACK = "kd.bos.ext.scmc.operation.InventoryQueryCallBack";

    private static final String BILL_STATUS_A = "A";

    private static final String KEY_FIELDMUSTINPUT = "fieldmustinput";

    public static final String MUSTSELECTENTRY = "mustselectentry";

    /**
     * Used twice: as the settingparam key holding the parsed List of QFilter, and as the property
     * name of the inventory filter JSON on each configuration filter entry.
     */
    public static final String INVFILTER = "invfilterjson_tag";
    public static final String FILTERENTRY = "filterentry";
    public static final String PREFILTERJSON_TAG = "prefilterjson_tag";
    public static final String IM_INV_REALBALANCE = "im_inv_realbalance";

    /**
     * 此操作发起单据id
     */
    private String billtype;

    /**
     * 单据体标识
     */
    private String entrykey;

    /**
     * 此操作标识id
     */
    private String operatekey;

    /**
     * 选择行的index
     */
    private int[] rows;

    /**
     * Index of the first selected entry row, or -1 when nothing is selected; several methods treat
     * -1 as "no row" and then skip entry-level reads.
     */
    private int row = -1;

    /**
     * 前台传入map参数
     */
    private Map<String, Object> mapParam;

    /**
     * 判断是否下推生单
     */
    private boolean isDraw;

    /**
     * App ids of the bill for which the scmc InvqueryService is called for expand filters and
     * extra update fields; other apps get an empty update-field list.
     */
    private static final Set<String> enableApps = new HashSet<>(Arrays.asList(new String[] {"im", "pm", "sm"}));

    /**
     * Takes the operation key from opMeta and parses the custom "parameter" JSON string into
     * mapParam. A blank string gives an empty map, which later makes the old-configuration path in
     * invokeOperation throw.
     */
    @Override
    public void initialize(Map<String, Object> opMeta) {
        super.initialize(opMeta);
        this.operatekey = (String) opMeta.get("key");
        Map<String, Object> custParamObj = (Map<String, Object>) opMeta.get("parameter");
        String paramValue = (String) custParamObj.get("parameter");
        if (StringUtils.isBlank(paramValue)) {
            this.mapParam = new HashMap<>();
        } else {
            this.mapParam = SerializationUtils.fromJsonString(paramValue, Map.class);
        }
    }

    @Override
    public OperationResult invokeOperation() {

        // 获取当前界面
        IFormView view = this.getView();

        // 获取此单据id，判断是否绘制，选中那一行
        this.billtype = this.getEntityId();

        // The choice between the new and old configuration decides where entrykey comes from: the
        // cfg record here, or the mapped source field keys in setOldMapparam.
        if (isUseNewCfg()) {
            DynamicObject cfg = getInvQueryCfg();
            if (cfg == null) {
                throw new KDBizException(
                        ResManager.loadKDString("库存查询失败，该单据尚未配置库存查询，请联系管理员处理。",
                                "InventoryQuery_5", "bos-ext-scmc", new Object[0]));
            }
            // entrykey must be set before getMapparamFromCfg, because that method copies it into
            // settingparam.
            this.entrykey = cfg.getString("srcbillentry");
            getMapparamFromCfg(cfg);
        } else {
            if (mapParam.isEmpty()) {
                throw new KDBizException(
                        ResManager.loadKDString("库存查询失败，该单据尚未配置库存查询，请联系管理员处理。",
                                "InventoryQuery_5", "bos-ext-scmc", new Object[0]));
            }
            setOldMapparam();
        }
        // isDrawByBOTP reads the entry named by entrykey, so it can only run after one of the
        // branches above has resolved it.
        this.isDraw = isDrawByBOTP();
        EntryGrid entryGrid = (EntryGrid) view.getControl(this.entrykey);
        this.rows = entryGrid.getSelectRows();
        // Only the first selected row is used for value reads; rows itself is kept so
        // validMultiRows can reject multiple selections.
        if (rows.length > 0) {
            this.row = rows[0];
        }
        // With no selected row the query is still allowed, unless entries were produced by
        // conversion or the configuration demands a row; in that case the user gets a tip and the
        // form is not opened.
        if (row < 0 && (isDraw || getMustSelectEntry())) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择单据体后，再查询库存。",
                    "mustSelectEntry", "bos-ext-scmc", new Object[0]));
            return super.invokeOperation();
        }

        if (!checkMustInputFields()) {
            return super.invokeOperation();
        }

        // checkKitProductType returns "false" when the query must stop, null when there is nothing
        // to report, or a message that the ledger form receives as kitResult.
        String kitResult = checkKitProductType();
        if ("false".equals(kitResult)) {
            return super.invokeOperation();
        }

        // 准备好传到 物料库存账页的参数
        JSONObject param = new JSONObject();

        // 获取业务单据上的过滤条件
        JSONObject fieldQFilter = getJsonObjectQFilterByBillField();
        param.put("qfilterfield", fieldQFilter);
        log.info("解析之后过滤字段信息:" + fieldQFilter);
        // Besides the expand filter, this always puts "expandUpdateFields" into mapParam, and it
        // removes the configured filter list from settingparam before mapParam is attached to the
        // form parameter.
        fillExpandFilterAndUpdateFields(view, param);

        // 其他参数 : 映射参数，是否下推
        param.put("mapparam", mapParam);
        param.put("isDraw", isDraw);
        if (StringUtils.isNotBlank(kitResult)) {
            param.put("kitResult", kitResult);
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(IM_MATERIALINVACC);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString("库存查询", "InventoryQuery_1", "bos-ext-scmc", new Object[0]));
        parameter.setCustomParam("param", param);

        // In the old path dealtype comes only from the JSON parameter, because setOldMapparam does
        // not set it. When it is neither "systemdeal" nor "plugindeal", no close callback is
        // registered.
        Map<String, Object> settingParam = (Map<String, Object>) this.mapParam.get("settingparam");
        String dealType = (String) settingParam.get("dealtype");
        if ("systemdeal".equals(dealType)) {
            // The system handling routes the closed form's result to the named callback class
            // under action id "materialinvaccCallBack".
            parameter.setCloseCallBack(new CloseCallBack(CLASS_CALLBACK, MATERIALINVACC_CALLBACK));
        } else if ("plugindeal".equals(dealType)) {
            String pluginName = (String) settingParam.get("pluginname");
            String actionId = (String) settingParam.get("actionid");
            parameter.setCloseCallBack(new CloseCallBack(pluginName, actionId));
        }

        view.showForm(parameter);

        // The same mapParam that went into the form parameter is also returned to the parent view.
        view.returnDataToParent(mapParam);

        return super.invokeOperation();
    }

    /**
     * 获取是否必须选择单据体行
     *
     * @return Boolean
     */
    private boolean getMustSelectEntry() {
        // A missing flag counts as false; the old path always stores false, so only a
        // configuration record can require a selected row.
        boolean mustSelectEntry = false;
        Map<String, Object> settingParam = (Map<String, Object>) this.mapParam.get("settingparam");
        if (settingParam.get(MUSTSELECTENTRY) != null) {
            mustSelectEntry = (Boolean) settingParam.get(MUSTSELECTENTRY);
        }
        return mustSelectEntry;
    }

    /**
     * 是否使用新的库存查询配置
     *
     * @return
     */
    private static boolean isUseNewCfg() {
        // Reads the single im_invdbparam row with key "newInvqryCfg" from cache; only the exact
        // value "1" enables it, and a missing row means the old mapping is used.
        DynamicObject invdbParam = BusinessDataServiceHelper.loadSingleFromCache("im_invdbparam", "value",
                new QFilter("key", "=", "newInvqryCfg").toArray());
        if (invdbParam != null && NEWCFG_ENABLE.equals(invdbParam.getString("value"))) {
            return true;
        }
        return false;
    }

    /**
     * 通过单据唯一标识+操作唯一标识 加载库存查询配置
     *
     * @return
     */
    private DynamicObject getInvQueryCfg() {

        // Matches enabled configurations by source bill id and operation key. None returns null,
        // which the caller turns into a "not configured" error. More than one throws, so exactly
        // one record is used.
        Map<Object, DynamicObject> cfgs = BusinessDataServiceHelper.loadFromCache(INVQUERYCONF_META,
                new QFilter(CFG_SRCBILLOBJ, "=", this.billtype).and(CFG_OPERATEKEY, "=", this.operatekey)
                        .and(CFG_ENABLE, "=", NEWCFG_ENABLE).toArray());

        if (cfgs == null || cfgs.isEmpty()) {
            return null;
        }
        if (cfgs.size() > 1) {
            throw new KDBizException(
                    ResManager.loadKDString("单据库存查询配置了多个启用规则，请禁用或者删除多余的规则。",
                            "InventoryQuery_6", "bos-ext-scmc", new Object[0]));
        }

        return cfgs.values().toArray(new DynamicObject[] {})[0];
    }

    /**
     * 传入配置数据，设置查询数据
     *
     * @param cfg
     */
    @SuppressWarnings("unchecked")
    private void getMapparamFromCfg(DynamicObject cfg) {
        // computeIfAbsent keeps any settingparam that came from the JSON parameter, but each key
        // listed below is overwritten with the configuration's value.
        Map<String, Object> settingParam = (Map<String, Object>) this.mapParam.computeIfAbsent("settingparam",
                k -> new HashMap<>(12));
        settingParam.put("entrykey", this.entrykey);
        settingParam.put("operatekey", this.operatekey);
        settingParam.put("returntype", cfg.get("returntype"));
        settingParam.put("dealtype", cfg.get("dealtype"));
        settingParam.put("qtyrule", cfg.get("qtyrule"));
        settingParam.put("proqtyfield", cfg.get("proqtyfield"));
        settingParam.put("actionid", cfg.get("actionid"));
        settingParam.put("newdeal", cfg.get("newdeal"));
        settingParam.put("entrynoupdatefieldkey", cfg.get("entrynoupdatefieldkey"));
        settingParam.put("pluginname", cfg.get("pluginname"));
        settingParam.put("filterpluginname", cfg.get("filterpluginname"));
        settingParam.put("unittran", cfg.get("unittran"));
        settingParam.put("middleinsert", cfg.get("middleinsert"));
        settingParam.put(MUSTSELECTENTRY, cfg.get(MUSTSELECTENTRY));
        // Filter entries are evaluated now against the bill's current data, so the resulting
        // filters reflect the bill as it is when the operation runs.
        List<QFilter> invFilters = this.getInvFilters(cfg);
        settingParam.put(INVFILTER, invFilters);
        DynamicObjectCollection entries = cfg.getDynamicObjectCollection("entryentity");
        // Any fielddata from the JSON parameter is cleared here, so only the configuration's
        // mapping rows are used.
        List<Map<String, Object>> fields = (List<Map<String, Object>>) this.mapParam.computeIfAbsent("fielddata",
                k -> new ArrayList<>(entries.size()));
        fields.clear();

        for (DynamicObject entry : entries) {
            Map<String, Object> field = new HashMap<>(9);
            // seq is 1-based, so row becomes 0-based; MapFieldComparator uses it to break ties
            // between equal return orders.
            field.put("row", entry.getInt("seq") - 1);
            field.put(KEY_METADATAKEY, entry.get("invacccol"));// 目标元数据id
            field.put("metadata", entry.get("invacccolno"));// 目标元数据编码
            field.put(KEY_CURRENTMETADATAKEY, entry.get("srcbillcol"));// 来源元数据id
            field.put("currentmetadata", entry.get("srcbillcolno"));// 来源元数据编码
            field.put(KEY_QFILTER, entry.get(KEY_QFILTER));// 是否用于过滤,或者更新等等，看其他三个字段类型
            field.put(KEY_UPDATE, entry.get(KEY_UPDATE));
            field.put(KEY_MATCH, entry.get(KEY_MATCH));
            field.put(KEY_ORDER, entry.get(KEY_ORDER));// 更新顺序
            field.put(KEY_FIELDMUSTINPUT, entry.get(KEY_FIELDMUSTINPUT));
            field.put(KEY_RETURNCLNO, entry.get(KEY_RETURNCLNO));
            field.put(KEY_RETURNCL, entry.get(KEY_RETURNCL));

            fields.add(field);
        }

        // Sorted so fields with higher returnorder come first, then by configuration row.
        fields.sort(new MapFieldComparator());
    }

    /**
     * 获取库存报表过滤器条件
     */
    private List<QFilter> getInvFilters(DynamicObject cfg) {
        // Each filter entry may carry a pre-filter on the bill itself. The pre-filter is turned
        // into a formula script, its variables are read from the bill's data entity, and the
        // script is evaluated. The inventory filter of that entry is added only when the result is
        // true, or when there is no pre-filter or the script is empty. Inventory filters are built
        // against im_inv_realbalance; the pre-filters are built against the bill's own type.
        IDataModel model = this.getView().getModel();
        MainEntityType dataEntityType = model.getDataEntityType(); //业务单据
        MainEntityType balEntityType = MetadataServiceHelper.getDataEntityType(IM_INV_REALBALANCE); //库存报表
        DynamicObjectCollection filterEntries = cfg.getDynamicObjectCollection(FILTERENTRY);
        List<QFilter> invFilters = new ArrayList<>();
        for (DynamicObject filterEntry : filterEntries) {
            String preFilterJson = filterEntry.getString(PREFILTERJSON_TAG);
            boolean matchPreFilter = true;
            if (StringUtils.isNotEmpty(preFilterJson)) {
                FilterCondition filterCondition = SerializationUtils.fromJsonString(preFilterJson, FilterCondition.class);
                FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition);
                String filterScript = filterBuilder.buildFilterScript()[0];
                if (!StringUtils.isEmpty(filterScript)) {
                    String[] variables = FormulaEngine.extractVariables(filterScript);
                    Map<String, Object> params = new HashMap<>();
                    for (String variable : variables) {
                        // Variables are read from the bill's data entity by name, so only values
                        // reachable from it feed the pre-filter formula.
                        params.put(variable, model.getDataEntity().get(variable));
                    }
                    // The formula result is cast to boolean; an entry whose condition is false is
                    // skipped entirely.
                    matchPreFilter = (boolean) FormulaEngine.execExcelFormula(filterScript, params);
                }
            }
            if (matchPreFilter) {
                String invFilterJson = filterEntry.getString(INVFILTER);
                if (StringUtils.isNotEmpty(invFilterJson)) {
                    FilterCondition invFilterCondition = SerializationUtils.fromJsonString(invFilterJson, FilterCondition.class);
                    FilterBuilder builder = new FilterBuilder(balEntityType, invFilterCondition);
                    // buildFilter must run before getQFilter so that the builder has produced the
                    // QFilter that is added.
                    builder.buildFilter();
                    invFilters.add(builder.getQFilter());
                }
            }
        }
        return invFilters;
    }

    @SuppressWarnings("unchecked")
    private void setOldMapparam() {

        // In the old path the JSON parameter must carry a non-empty fielddata list; otherwise a
        // field-mapping error is thrown.
        List<Map<String, Object>> fields = (List<Map<String, Object>>) this.mapParam.get("fielddata");
        if (fields.isEmpty()) {
            throw new KDBizException(
                    ResManager.loadKDString("库存查询失败，该单据尚未配置库存查询字段映射，请联系管理员处理。",
                            "InventoryQuery_11", "bos-ext-scmc", new Object[0]));
        }
        for (Map<String, Object> field : fields) {
            String invAccFieldKey = (String) field.get(KEY_METADATAKEY);
            // Any returnorder in the JSON is replaced by the fixed default for the inventory field
            // key, e.g. "org" gets 100 and "qty" gets 15.
            field.put(KEY_ORDER, getDefaultReturnOrder(invAccFieldKey));
        }
        fields.sort(new MapFieldComparator());

        // The entry key is inferred from the mapped source fields rather than configured, and may
        // stay null when no source key names an existing entry grid.
        this.entrykey = getBillEntryKeyFromMeta(fields);
        Map<String, Object> settingParam = (Map<String, Object>) this.mapParam.computeIfAbsent("settingparam",
                k -> new HashMap<>(12));
        settingParam.put("entrykey", this.entrykey);
        settingParam.put("operatekey", this.operatekey);
        // The old configuration has no unit conversion, middle insert or must-select-entry
        // options, so all three are forced to false.
        settingParam.put("unittran", false);
        settingParam.put("middleinsert", false);
        settingParam.put(MUSTSELECTENTRY, false);
    }

    /**
     * 老逻辑判断所选行是否为单据体
     *
     * @return
     */
    private String getBillEntryKeyFromMeta(List<Map<String, Object>> fields) {
        // For the first mapped source key that contains a dot, the second-to-last segment is taken
        // as the entry key, e.g. "billentry.material" gives "billentry". It is returned only if
        // the view has a control with that key; keys without a dot are skipped, and null is
        // returned when nothing matches.
        if (null == fields || fields.size() == 0) {
            return null;
        }

        for (Map<String, Object> field : fields) {
            String currentKey = (String) field.get(KEY_CURRENTMETADATAKEY);
            if (currentKey == null || currentKey.indexOf('.') == -1) {
                continue;
            }
            String[] keys = currentKey.split("\\.");
            String entityKey = keys[keys.length - 2];
            EntryGrid entryGrid = this.getView().getControl(entityKey);
            if (entryGrid != null) {
                return entityKey;
            }
        }
        return null;
    }

    /**
     * 判断此单据体的行是否下推过
     *
     * @return
     */
    private boolean isDrawByBOTP() {
        // Returns true when any row of the entry, not only the selected one, has at least one
        // record in its link sub-entry. The link sub-entry key defaults to the LinkEntryType child
        // found in metadata. A link-set item whose parent entity key equals entrykey overrides
        // that default.
        if (this.entrykey != null && !StringUtils.isBlank(this.entrykey)) {
            IDataModel model = this.getView().getModel();
            DynamicObjectCollection entrys = model.getEntryEntity(this.entrykey);
            // A blank entry key, an empty entry or a bill type without a link set all mean the
            // rows could not have been produced by conversion.
            if (entrys == null || entrys.size() == 0) {
                return false;
            }
            LinkSetElement linkSet = ConvertMetaServiceHelper.loadLinkSet(model.getDataEntityType().getName());
            if (linkSet == null || linkSet.getItems() == null || linkSet.getItems().isEmpty()) {
                return false;
            }
            String linkEntityKey = getEntryLinkEntityKey();
            List<LinkSetItemElement> items = linkSet.getItems();
            for (LinkSetItemElement item : items) {
                if (this.entrykey.equals(item.getParentEntityKey())) {
                    linkEntityKey = item.getLinkEntityKey();
                    break;
                }
            }
            // If the bill type has no property with the link key, for example when none was found
            // and the key is "", no row is checked and the answer is false.
            IDataEntityProperty dataEntityProperty = model.getDataEntityType().findProperty(linkEntityKey);
            if (dataEntityProperty == null) {
                return false;
            }

            for (DynamicObject entry : entrys) {
                DynamicObjectCollection linkColl = entry.getDynamicObjectCollection(linkEntityKey);
                if (linkColl != null && linkColl.size() > 0) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * 根据返回值字段进行字段匹配
     * 单据体或者单据头
     *
     * @return
     */
    private JSONObject getJsonObjectQFilterByBillField() {

        // Builds a JSON map from inventory field key to the bill's value for every mapping whose
        // qfilter flag is set. A blank source key stores null; a dotted source key is read from
        // the selected entry row; any other key is read from the bill head.
        JSONObject fieldQFilter = new JSONObject();
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        List<Map<String, Object>> fields = (List<Map<String, Object>>) this.mapParam.get("fielddata");
        Map<String, Object> settingParam = (Map<String, Object>) this.mapParam.get("settingparam");
        String entryNoUpdateFieldkey = (String) settingParam.get("entrynoupdatefieldkey");
        if (entryNoUpdateFieldkey != null) {
            entryNoUpdateFieldkey = entryNoUpdateFieldkey.trim();
        }
        if (fields != null) {
            boolean validMultiRowsFlag = true;
            // setNoUpdateFields is given the model, the no-update field key and the mapping list
            // before any value is read.
            NoUpdateFieldsAnalysisExtHelper.setNoUpdateFields(getView().getModel(), entryNoUpdateFieldkey, fields);
            List<String> entryNoUpdateFieldValueList = Collections.emptyList();
            // The selected row's no-update field holds a value that the helper parses into field
            // keys; entry fields named there are sent as null filters.
            if (null != entryNoUpdateFieldkey && !entryNoUpdateFieldkey.isEmpty() && row > -1) {
                String entryNoUpdateFieldValue = (String) model.getValue(entryNoUpdateFieldkey, row);
                entryNoUpdateFieldValueList = NoUpdateFieldsAnalysisExtHelper.getNoUpdateFieldsList(entryNoUpdateFieldValue);
            }
            for (Map<String, Object> field : fields) {

                boolean isQFilter = (boolean) field.get(KEY_QFILTER);
                if (isQFilter) { // 都用于过滤
                    // 取出 currentmetadatakey srcbillcol metadatakey id
                    // 区分单据头和单据体
                    String currentKey = (String) field.get(KEY_CURRENTMETADATAKEY);
                    String metaKey = (String) field.get(KEY_METADATAKEY);
                    if (StringUtils.isBlank(currentKey)) {
                        fieldQFilter.put(metaKey, null);
                    } else if (currentKey.indexOf('.') != -1) {
                        // 单据体数据 // 判断是不是最底层级，进行下钻处理
                        if (validMultiRowsFlag) {
                            // The multi-row check runs once, just before the first entry-sourced
                            // field, and only when such a field exists.
                            validMultiRows(model);
                        }
                        setQFilterByEntryField(field, fieldQFilter, currentKey, metaKey, model,
                                entryNoUpdateFieldValueList);
                        validMultiRowsFlag = false;
                    } else {
                        setQFilterByHeadField(field, fieldQFilter, currentKey, metaKey, model);
                    }
                }
            }
        }
        return fieldQFilter;
    }

    /**
     * 验证选择行超过一行
     */
    private void validMultiRows(IDataModel model) {
        // On a bill in status "A" whose entries were produced by conversion, exactly one row must
        // be selected. Otherwise zero or one row is accepted and only more than one is rejected.
        Object billstatus = model.getValue("billstatus");
        if (isDraw && BILL_STATUS_A.equals(billstatus)) {
            if (this.rows.length != 1) {
                if (this.rows.length == 0) {
                    throw new KDBizException(
                            ResManager.loadKDString("请选择一行数据。", "InventoryQuery_8", "bos-ext-scmc",
                                    new Object[0]));

                }
                throw new KDBizException(ResManager.loadKDString("不支持批量库存查询，请选择一行数据。",
                        "InventoryQuery_3", "bos-ext-scmc", new Object[0]));
            }
        } else if (this.rows.length > 1) {
            throw new KDBizException(ResManager.loadKDString("不支持批量库存查询，请不选择或者选择一行数据。",
                    "InventoryQuery_4", "bos-ext-scmc", new Object[0]));
        }

    }

    private void validOrgNull(Map<String, Object> field, String metaKey, Object value) {
        // Only the inventory "org" field must have a value; the message names the bill's source
        // field (currentmetadata) in both placeholders.
        if ("org".equals(metaKey) && value == null) {
            String orgColname = (String) field.get("currentmetadata");
            throw new KDBizException(
                    String.format(ResManager.loadKDString("%s不能为空,请先维护%s数据后再进行库存查询。",
                            "InventoryQuery_7", "bos-ext-scmc", new Object[0]), orgColname, orgColname));
        }
    }

    /**
     * 通过来源字段 currentkey在单据头找值设置到过滤字段
     * org特殊处理，不能为空
     *
     * @param field
     * @param fieldQFilter
     * @param currentKey
     * @param metaKey
     * @param model
     */
    private void setQFilterByHeadField(Map<String, Object> field, JSONObject fieldQFilter, String currentKey,
                                       String metaKey, IDataModel model) {
        // 寻找单据头字段
        Object value = model.getValue(currentKey);
        validOrgNull(field, metaKey, value);

        // Reference values are reduced to their "id", so the filter JSON holds ids rather than
        // whole objects.
        if (value instanceof DynamicObject) {
            fieldQFilter.put(metaKey, ((DynamicObject) value).get("id"));
        } else {
            fieldQFilter.put(metaKey, value);
        }
    }

    /**
     * 通过来源字段 currentkey在单据体找值设置到过滤字段
     * 找到元数据最底层(假设层级不多，只考虑最后一层)
     *
     * @param field
     * @param fieldQFilter
     * @param currentKey
     * @param metaKey
     * @param model
     */
    private void setQFilterByEntryField(Map<String, Object> field, JSONObject fieldQFilter, String currentKey,
                                        String metaKey, IDataModel model, List<String> entryNoUpdateFieldValueList) {

        // Only the last segment of the dotted key is used as the field name, e.g.
        // "billentry.material" gives "material", and it is read at the selected row.
        String[] keys = currentKey.split("\\.");
        String key = keys[keys.length - 1];
        // Without a selected row, or when the field is listed as not-to-update, null is stored,
        // and the org check is skipped for entry fields.
        if (row > -1 && !entryNoUpdateFieldValueList.contains(key)) {
            Object value = model.getValue(key, row);
            validOrgNull(field, metaKey, value);
            if (value instanceof DynamicObject) {
                Object pkid = getDynamicObjectKey(key, value);
                fieldQFilter.put(metaKey, pkid);
            } else {
                fieldQFilter.put(metaKey, value);
            }
        } else {
            fieldQFilter.put(metaKey, null);
        }
    }

    /**
     * 获取下单据扩展过滤条件,并进行组装
     *
     * @param view
     * @param param
     */
    @SuppressWarnings("unchecked")
    private void fillExpandFilterAndUpdateFields(IFormView view, JSONObject param) {

        // Only bills of the im, pm and sm apps call the scmc InvqueryService, passing the view,
        // entry key, row and operation key. Configured inventory filters are ANDed onto the
        // service's filter and sent as a serialized string. For other apps the configured filters
        // stay unused here and the update-field list is empty.
        String appid = view.getModel().getDataEntityType().getAppId();
        if (enableApps.contains(appid)) {
            QFilter expandQFilter = (QFilter) DispatchServiceHelper.invokeBizService("scmc", appid, "InvqueryService",
                    "getExpandFilter", new Object[] {view, entrykey, row, operatekey});
            QFilter invFilter = getInvFilter();
            if (invFilter != null) {
                if (expandQFilter != null) {
                    expandQFilter = expandQFilter.and(invFilter);
                } else {
                    expandQFilter = invFilter;
                }
            }

            // When both the service filter and the configured filters are null, no "expandQFilter"
            // entry is added.
            if (expandQFilter != null) {
                param.put("expandQFilter", expandQFilter.toSerializedString());
            }

            // The service's extra fields to write back are stored in mapParam, which is later
            // attached to the form parameter.
            List<Map<String, String>> allUpdateFields = (List<Map<String, String>>) DispatchServiceHelper
                    .invokeBizService("scmc", appid, "InvqueryService", "getExpandUpdateFields",
                            new Object[] {view, entrykey, row, operatekey});
            // 单据关联的补充字段
            this.mapParam.put("expandUpdateFields", allUpdateFields);
        } else {
            this.mapParam.put("expandUpdateFields", Collections.emptyList());
        }

    }

    private QFilter getInvFilter() {
        // ANDs all configured inventory filters into one, e.g. [a, b, c] becomes a.and(b).and(c),
        // and a single filter is returned unchanged. Null or an empty list gives null.
        List<QFilter> invFilters = (List<QFilter>) ((Map<String, Object>) mapParam.get("settingparam")).get(INVFILTER);
        if (invFilters == null || invFilters.isEmpty()) {
            return null;
        }
        ((Map<String, Object>) mapParam.get("settingparam")).remove(INVFILTER);
        QFilter resultFilter = null;
        for (QFilter invFilter : invFilters) {
            if (resultFilter == null) {
                resultFilter = invFilter;
                continue;
            }
            resultFilter = resultFilter.and(invFilter);
        }
        return resultFilter;
    }

    /**
     * 获取动态对象的主键，非物料主档的物料字段取其主档id
     *
     * @param key
     * @param value
     * @return
     */
    private Object getDynamicObjectKey(String key, Object value) {
        // Looks up the field's property on the bill's type. For a material field whose base entity
        // is not bd_material, the value is a derived material record, so the pk of its "masterid"
        // object is used. Any other reference uses its own pk.
        Object pkid = null;
        IDataEntityProperty dataEntityProperty = MetadataServiceHelper.getDataEntityType(this.getView().getEntityId())
                .getAllFields().get(key);
        if (dataEntityProperty instanceof MaterielProp
                && !((MaterielProp) dataEntityProperty).getBaseEntityId().equals(BD_MATERIAL)) {
            DynamicObject material = ((DynamicObject) value).getDynamicObject("masterid");
            pkid = material.getPkValue();
        } else {
            pkid = ((DynamicObject) value).getPkValue();
        }
        return pkid;
    }

    /**
     * 获取单据体的关联实体标识
     *
     * @return
     */
    private String getEntryLinkEntityKey() {
        // Scans all entities of the bill type for a LinkEntryType whose parent is the current
        // entry and returns its name, or "" when there is none.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(billtype);
        Map<String, EntityType> allEntities = mainType.getAllEntities();
        for (EntityType entity : allEntities.values()) {
            if ((entity instanceof LinkEntryType)) {
                if (entrykey.equals(entity.getParent().getName())) {
                    return entity.getName();
                }
            }
        }
        return "";
    }

    /**
     * 此类用于固定字段排列顺序使用
     *
     */
    private static class MapFieldComparator implements Comparator<Map<String, Object>> {
        /**
         * Sorts by returnorder descending, then by row ascending. For example, org (100) comes
         * before material (95), and two fields of order 85 keep their configuration row order.
         */
        @Override
        public int compare(Map<String, Object> field1, Map<String, Object> field2) {
            int order1 = (int) field1.get(KEY_ORDER);
            int order2 = (int) field2.get(KEY_ORDER);
            if (order1 != order2) {
                return order2 - order1;
            }
            return (int) field1.get("row") - (int) field2.get("row");
        }
    }

    /**
     * Checks every mapping with fieldmustinput set. Head fields are always checked; dotted entry
     * fields are checked only when a row is selected, using the field's last key segment at that
     * row. Missing head fields are listed first, then "row n" with the missing entry fields, where
     * n is row + 1. The combined message is shown as a tip and false is returned.
     */
    private boolean checkMustInputFields() {
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> fields = (List<Map<String, Object>>) this.mapParam.get("fielddata");
        IDataModel model = this.getView().getModel();
        boolean isSelectRow = row > -1;
        List<String> entryNullList = new ArrayList<>();
        List<String> headNullList = new ArrayList<>();
        StringBuilder errorMsg = new StringBuilder(100);
        fields.forEach(field -> {
            if (field.get(KEY_FIELDMUSTINPUT) != null) {
                if ((boolean) field.get(KEY_FIELDMUSTINPUT)) {
                    String srcBillCol = (String) field.get(KEY_CURRENTMETADATAKEY);
                    String srcBillVolNo = (String) field.get("currentmetadata");
                    if (srcBillCol.contains(".")) {
                        if (isSelectRow) {
                            String property = getPure(srcBillCol);
                            Object value = model.getValue(property, row);
                            if (isNullValue(value)) {
                                String fieldName = getPure(srcBillVolNo);
                                entryNullList.add(fieldName);
                            }
                        }
                    } else {
                        Object value = model.getValue(srcBillCol);
                        if (isNullValue(value)) {
                            headNullList.add(srcBillVolNo);
                        }
                    }
                }
            }
        });

        if (!headNullList.isEmpty()) {
            errorMsg.append(String.join("、", headNullList));
            errorMsg.append(
                    ResManager.loadKDString("不能为空。", "MatchingRuleOutHandler_2", "scmc-im-business", new Object[0]));
        }

        if (!entryNullList.isEmpty()) {
            errorMsg.append(
                    String.format(ResManager.loadKDString("第%s行", "MatchingRuleOutHandler_3", "scmc-im-business",
                            new Object[0]), row + 1));
            errorMsg.append(String.join("、", entryNullList));
            errorMsg.append(
                    ResManager.loadKDString("不能为空。", "MatchingRuleOutHandler_2", "scmc-im-business", new Object[0]));
        }

        if (errorMsg.length() > 0) {
            this.getView().showTipNotification(errorMsg.toString());
            return false;
        }
        return true;
    }

    /**
     * Returns the text after the last dot, e.g. "billentry.material" gives "material", or the
     * whole string if there is no dot.
     */
    private String getPure(String currentValue) {
        int lastIndex = currentValue.lastIndexOf('.');
        if (lastIndex != -1) {
            return currentValue.substring(lastIndex + 1);
        }
        return currentValue;
    }

    /**
     * Counts null, an empty string and a BigDecimal equal to zero as empty. compareTo is used, so
     * 0.00 also counts. Other types, such as a numeric zero that is not BigDecimal, count as
     * filled.
     */
    private boolean isNullValue(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            if (kd.bos.util.StringUtils.isEmpty((String) value)) {
                return true;
            }
        }
        if (value instanceof BigDecimal) {
            if (BigDecimal.ZERO.compareTo((BigDecimal) value) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the product type of the selected row from the current entry, preferring
     * "kitproducttype" over "producttype". A kit parent blocks the query with a tip and returns
     * "false". A kit child on a sales order, return apply or delivery notice returns a message
     * that is passed on to the ledger form. Everything else returns null.
     */
    private String checkKitProductType() {
        IDataModel model = this.getView().getModel();
        MainEntityType mainEntityType = model.getDataEntityType();
        String entityName = mainEntityType.getName();
        Map<String, EntityType> entities = mainEntityType.getAllEntities();
        EntityType entityType = entities.get(this.entrykey);
        Map<String, IDataEntityProperty> fields = entityType.getFields();
        Set<String> filedKeys = fields.keySet();
        Object productType = null;
        if (filedKeys.contains("kitproducttype")) {
            productType = model.getValue("kitproducttype", row);
        } else if (filedKeys.contains("producttype")) {
            productType = model.getValue("producttype", row);
        }
        if ("kitparent".equals(productType)) {
            String tipMsg = ResManager.loadKDString("所选物料为套件父项，不允许库存查询。", "InventoryQuery_9", "bos-ext-scmc",
                    new Object[0]);
            this.getView().showTipNotification(tipMsg);
            return "false";
        } else if ("kitchild".equals(productType)) {
            if ("sm_salorder".equals(entityName) || "sm_returnapply".equals(entityName)
                    || "sm_delivernotice".equals(entityName)) {
                return ResManager.loadKDString("此单据的套件子项物料不允许库存返回。", "InventoryQuery_10", "bos-ext-scmc",
                        new Object[0]);
            }
            return null;
        }
        return null;
    }

    /**
     * 根据库存字段标识获取默认返回顺序
     *
     * @return
     */
    public static Integer getDefaultReturnOrder(String key) {
        // Gives each inventory field a fixed return priority for sorting: org 100, material 95,
        // then dimensions, dates, and quantity groups down to 10. Any unlisted key gets 0 and
        // sorts last.
        switch (key) {
            case "org":
                return 100;
            case "material":
                return 95;
            case "auxpty":
            case "warehouse":
            case "ownertype":
            case "keepertype":
            case "invtype":
            case "invstatus":
            case "baseunit":
                return 90;
            case "location":
            case "owner":
            case "keeper":
            case "lotnum":
            case "project":
            case "tracknumber":
            case "configuredcode":
            case "unit":
            case "unit2nd":
                return 85;
            case "producedate":
                return 80;
            case "expirydate":
                return 75;
            case "baseqty":
            case "avbbaseqty":
            case "lockbaseqty":
                return 20;
            case "qty":
            case "avbqty":
            case "lockqty":
                return 15;
            case "qty2nd":
            case "avbqty2nd":
            case "lockqty2nd":
                return 10;
            default:
                return 0;
        }
    }
}
