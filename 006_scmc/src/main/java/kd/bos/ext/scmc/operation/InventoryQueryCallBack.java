/*
 * Fills the open document's entry grid from inventory balance records chosen in an inventory query
 * window, once that window closes with the expected action id. closedCallBack hands the returned
 * JSON to dealInvData, which loads the im_inv_realbalance records, derives their available
 * quantities and calls initControlParam to capture settings, the selected row, field mappings, lot
 * master file links and quantity totals in instance fields. Each record then fills the selected
 * row or the first empty material row through handleReturnDataInMatchedRow, or, when new-row
 * handling is on, a created, inserted or copied row through handleReturnDataInNewRow. Both
 * handlers write through setModelValue and finish with expand fields and a quantity refresh, and
 * they read the instance fields, so initControlParam must run before either. For apps im, pm and
 * sm, a dispatched business service can rewrite the returned data and hook each row fill.
 */
package kd.bos.ext.scmc.operation;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MaterielProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.operation.helper.BillUnitHelper;
import kd.bos.ext.scmc.operation.helper.NoUpdateFieldsAnalysisExtHelper;
import kd.bos.ext.scmc.operation.helper.PrecisionAccountHelper;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 物料库存查询关闭后回填物料内容
 */
public class InventoryQueryCallBack implements ICloseCallBack {
    /*
     * 资料字段
     */
    private static final String KEY_METADATAKEY = "metadatakey";
    /**
     * Keys read from each field-mapping map in the returned fielddata: metadatakey names the
     * balance property, currentmetadatakey the document field (possibly dotted, trimmed by
     * getPureKey), update and match are boolean flags, and returncol names an optional second
     * document field that gets the same value.
     */
    private static final String KEY_CURRENTMETADATAKEY = "currentmetadatakey";
    private static final String KEY_UPDATE = "update";
    private static final String KEY_MATCH = "match";
    private static final String KEY_RETURNCL = "returncol";

    /*
     * 动作字段
     */
    private static final String MATERIALINVACC_CALLBACK = "materialinvaccCallBack";
    /**
     * Page-cache key set to "1" while a new row is created and filled, and removed right after, so
     * other code on the page can tell the row came from this fill.
     */
    private static final String INVENTORY_QUERY = "inventory_query";
    /**
     * Keys of each expandUpdateFields entry: key is the target document field, type is acc or fix,
     * and formula is either the balance property to read (acc) or the literal value to write
     * (fix).
     */
    private static final String EXPANDUPDATE_KEY = "key";
    private static final String EXPANDUPDATE_TYPE = "type";
    private static final String EXPANDUPDATE_FORMULA = "formula";
    private static final String EXPANDUPDATE_ACC = "acc";
    private static final String EXPANDUPDATE_FIX = "fix";
    /**
     * Entity name of material base data; a value of this type triggers masterid comparison in
     * isMatch and the strategy lookup in getMaterialStrategy.
     */
    private static final String BD_MATERIAL = "bd_material";
    /**
     * For this strategy type the organization comes from the balance record's org; every other
     * strategy type uses the document's main organization.
     */
    private static final String BD_MATERIALINVENTORYINFO = "bd_materialinventoryinfo";

    /* 可用量字段 */
    private static final List<String> AVBFIELDS = Arrays.asList("avbbaseqty", "avbqty", "avbqty2nd");
    /* 数量字段 */
    private static final List<String> QTYFIELDS = Arrays.asList("baseqty", "qty", "qty2nd");
    /* 所有数量字段 */
    private static final List<String> ALLQTYFIELDS = Arrays.asList("baseqty", "qty", "qty2nd", "avbbaseqty", "avbqty", "avbqty2nd", "lockbaseqty", "lockqty", "lockqty2nd");
    /* 单位数量字段 */
    private static final List<String> UNITQTYFIELDS = Arrays.asList("qty", "avbqty");

    /**
     * Balance properties whose mapped document field becomes billBaseQtyCol, the column used for
     * the shortfall check and the remainder written back to the selected row.
     */
    private static final List<String> BASEQTYFIELDS = Arrays.asList("baseqty", "avbbaseqty");
    // 不允许填充字段
    private static final Set<String> NOTUPDATEFIELDS = new HashSet<>(Arrays.asList("baseunit", "unit", "unit2nd",
            "lotnum", "producedate", "expirydate", "baseqty", "qty", "qty2nd", "avbbaseqty", "avbqty",
            "avbqty2nd", "lockbaseqty", "lockqty", "lockqty2nd"));
    /*
     * 供应链协同-下推连接行字段
     */
    private static final String[] SCMC_SOURCE_COLS = new String[]{"srcbillentity", "srcbillid", "srcbillnumber",
            "srcbillentryid", "srcbillentryseq", "mainbillid", "mainbillentryid", "mainbillentity", "mainbillentryseq",
            "mainbillnumber", "srcsysbillentryid", "srcsystem", "srcsysbillid", "conbillentity", "conbillid",
            "conbillnumber", "conbillentryid", "conbillrownum", "kitproducttype", "kitproduct", "pricemodel",
            "kittransfermodel", "pid"};

    /**
     * Property holding the material master id; it may hold the id itself or a base-data object
     * whose own masterid holds it, so readers unwrap one level.
     */
    public static final String MASTERID = "masterid";
    public static final String MATERIAL = "material";
    /**
     * For these document types the remaining quantity in billQtyMap is reduced even when the
     * filled quantity is zero or negative; for other types only positive fills reduce it.
     */
    private static final List<String> NEGATIVE_BILLS = Arrays.asList("im_locationtransfer", "im_adjustbill", "im_assembbill",
            "im_disassemblebill","im_purreceivebill");

    /* app对应的类型 */
    private String appid;
    /* 单据类型 */
    private String billtype;
    /* 单据分录key */
    private String entrykey;
    /* 单据操作key */
    private String operatekey;
    /* 单据行链分录key */
    private String entrykey_lk;

    /* 定位到物料的行号 */
    private int row = -1;
    /**
     * Mappings flagged update; these are the fields written when a record fills an existing row.
     */
    private List<Map<String, Object>> updateFields = new ArrayList<>();
    /* 库存字段和单据字段的对应关系 */
    private List<Map<String, Object>> matchFields = new ArrayList<>();
    /**
     * Mappings flagged update or match; these are the fields written into a newly created row, so
     * match-only fields are copied there as well.
     */
    private List<Map<String, Object>> returnFields = new ArrayList<>();
    /**
     * Map whose values are document fields filled from the lot master file; setNotAccFields leaves
     * them uncopied. It stays empty unless lot master files are in use and a row is selected.
     */
    private Map<String, String> lotMainFileReturnParamMaps = Collections.emptyMap();
    /* 扩展回填字段 */
    private List<Map<String, String>> expandUpdateFields = new ArrayList<>();
    /* 回填单据数量规则 */
    private String qtyRule;
    /**
     * When false, records that match no row are skipped instead of getting a new row.
     */
    private boolean newDeal;
    /**
     * When true, new rows are made by copying the selected row, or by inserting a row and copying
     * its link rows, and the source columns in SCMC_SOURCE_COLS are copied too.
     */
    private boolean isDraw;

    /* 分录是否包含行类型字段 */
    private Boolean isContainLinetype;

    /* 用于处理BICO物料 */
    private Boolean isContainProductType;

    /* 默认行类型ID */
    private Object defLinetypePK;

    //启用批号主档
    private Boolean isUseLotMF;

    //批号字段名称。
    private String lotidCol;

    //批号主档类型
    private Long lottypeid;

    //库存记录与批号主档映射关系
    private Map<Long, Long> lotMainFileMap;

    /* 控制第二数量填写0 */
    private boolean updateQty2ndZero = false;

    /* 单位转换参数 */
    private boolean unittran = false;
    /* 改行的物料 */
    private String materialCol;
    /* 改行的单位 */
    private String unitCol;
    private String baseUnitCol;
    /* 改行的物料值 */
    private DynamicObject materialValue;
    /* 改行的单位值 */
    private DynamicObject unitValue;
    /* 缓存单位转换系数 */
    private Map<String, String> unitCacheMap = new HashMap();
    //中间插入分录行处理
    private boolean middleinsert;
    //选中行的关联分录
    private DynamicObjectCollection chooseEntryLks;
    // 是否触发新增行之后的事件
    private boolean fireEventAfterAddRow = false;
    //分录不回填字段
    private List<String> entryNoUpdateFieldValueList = new ArrayList<String>();
    //库存回填使用数量map
    private Map<String, BigDecimal> billQtyMap = new HashMap<>();
    /**
     * 记录返回的库存记录和当前行是否匹配上信息
     */
    private Map<Long, Boolean> matchMap = new HashMap<>();

    // 标识当前选单时的主单位数量是否大于库存的主单位数量之和
    private boolean billQtyGTInvQty = false;

    //当前行回填的主单位数量字段名称
    private String billBaseQtyCol;
    //当前行回填的转换成单位数量字段名称
    private String billQtyCol;

    /**
     * Apps whose InvqueryService hooks are dispatched: dealReturnData before processing,
     * beforeCreateRow before a new row is filled, and afterReturnRow after each fill.
     */
    private static final Set<String> enableApps = new HashSet<>(Arrays.asList("im", "pm", "sm"));

    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Only a close with MATERIALINVACC_CALLBACK and non-null return data is processed; the
        // return data must be a JSONObject or the cast below throws ClassCastException.
        String actionId = e.getActionId();
        Object returnObj = e.getReturnData();
        if (returnObj != null) {
            if (MATERIALINVACC_CALLBACK.equals(actionId)) {
                IFormView view = e.getView();
                JSONObject returnData = (JSONObject) returnObj;
                dealInvData(view, returnData);
            }
        }
    }

    /**
     * 处理返回数据
     *
     * @param view       单据视图
     * @param returnData 库存数据
     */
    @SuppressWarnings("unchecked")
    private void dealInvData(IFormView view, JSONObject returnData) {
        // Set here so the service dispatch below can test it; initControlParam assigns the same
        // value again.
        appid = view.getModel().getDataEntityType().getAppId();
        //调用扩展处理类
        if (enableApps.contains(appid))
            returnData = (JSONObject) DispatchServiceHelper.invokeBizService("scmc",
                    appid, "InvqueryService", "dealReturnData", new Object[]{view, returnData});
        IDataModel model = view.getModel();
        model.getDataEntity(true);
        Map<String, Object> mapParam = (Map<String, Object>) returnData.get("mapparam");
        // 获得库存量id
        Long[] invAccIdArr = (Long[]) returnData.get("data");
        // 根据id获得返回值
        MainEntityType realBalType = MetadataServiceHelper
                .getDataEntityType("im_inv_realbalance");
        // load may return records in a different order than the ids, which is why invaccMap is
        // built below and looked up by id.
        DynamicObject[] invaccs = BusinessDataServiceHelper.load(invAccIdArr, realBalType);

        // Available quantity is stock minus locked stock in each of the three units, e.g. qty 10
        // and lockqty 3 give avbqty 7; this runs before initControlParam because its matching and
        // sums can read the avb fields.
        for (DynamicObject invacc : invaccs) {
            invacc.set("avbqty",
                    invacc.getBigDecimal("qty").subtract(invacc.getBigDecimal("lockqty")));
            invacc.set("avbbaseqty",
                    invacc.getBigDecimal("baseqty").subtract(invacc.getBigDecimal("lockbaseqty")));
            invacc.set("avbqty2nd",
                    invacc.getBigDecimal("qty2nd").subtract(invacc.getBigDecimal("lockqty2nd")));
        }

        // 处理控制参数
        initControlParam(view, model, mapParam, invaccs);

        // Cell-update events stay off for the whole fill and are turned back on at the end before
        // the entry is refreshed.
        EntryGrid entryGrid = view.getControl(this.entrykey);
        entryGrid.setStopUpdateCell(true); // 启动或关闭设值事件， true为不触发
        // Once one record has matched the selected row, later records no longer try that row and
        // go to empty or new rows.
        boolean hasMatched = false;
        // Offset below the selected row for middle inserts, raised after each insert so rows keep
        // the record order: with row 2 selected, new rows go to 3, 4, 5.
        int middleInsertSkew = 1;
        Map<Long, DynamicObject> invaccMap = new HashMap<Long, DynamicObject>();
        for (DynamicObject invacc : invaccs) {
            invaccMap.put(invacc.getLong("id"), invacc);
        }
        for (Long invaccId : invAccIdArr) {
            DynamicObject invacc = invaccMap.get(invaccId);
            boolean isMatch = false;
            int setRow = -1;

            // The selected row is tried only while no earlier record has claimed it.
            if (row > -1 && !hasMatched) {
                // 行有值时就更新当前行
                if (materialCol != null && materialValue == null) {
                    isMatch = true;
                }
                if (!isMatch)
                    isMatch = this.isMatch(model, invacc);
                hasMatched = isMatch;
            }

            if (isMatch) {
                // 匹配到行设置数据的行号就是此行
                setRow = row;
            } else {
                // Without a material mapping there is no way to find an empty row, so the record
                // can only go to a new row.
                if (materialCol == null) {
                    isMatch = false;
                } else { // 查找第一个没有物料的行
                    // Empty rows are searched only when nothing is selected; each fill sets the
                    // material, so the next record finds the next empty row.
                    if (row == -1) {
                        int nullRow = getNullRow(model, materialCol);
                        if (nullRow == -1) { // 没有空行则不匹配
                            isMatch = false;
                        } else {
                            // 找到了空行，匹配到此行
                            isMatch = true;
                            setRow = nullRow;
                        }
                    }
                }
            }
            // When the selected row asks for more base quantity than all matched stock holds, no
            // record fills a row in place; records go to new rows and the row keeps the remainder
            // written after the loop.
            if (billQtyGTInvQty) {
                isMatch = false;
            }

            if (isMatch) {
                handleReturnDataInMatchedRow(view, model, updateFields, setRow, invacc);
            } else if (newDeal) {
                IPageCache pageCache = view.getService(IPageCache.class);
                pageCache.put(INVENTORY_QUERY, "1");

                if (!this.isDraw) {
                    // isFireEventAfterAddRow returns false, so the row is created inside beginInit
                    // and endInit and its creation events stay quiet.
                    if (!fireEventAfterAddRow) {
                        model.beginInit();
                    }
                    if (middleinsert) {
                        // Inserted directly under the selected row plus the running offset,
                        // instead of appended at the end.
                        setRow = model.insertEntryRow(entrykey, this.row + middleInsertSkew);
                        middleInsertSkew++;
                    } else {
                        setRow = model.createNewEntryRow(entrykey);
                    }
                    // Makes the new row the entry's current row before its fields are written.
                    model.setEntryCurrentRowIndex(entrykey, setRow);
                    if (!fireEventAfterAddRow) {
                        model.endInit();
                    }

                    // The selected row is passed so setNotAccFields can copy its remaining fields
                    // when the material is the same.
                    handleReturnDataInNewRow(view, model, returnFields, this.row, setRow, invacc);
                } else {
                    // 使用下推的方式插入分录
                    if (!fireEventAfterAddRow) {
                        model.beginInit();
                    }
                    if (middleinsert) {
                        setRow = model.insertEntryRow(entrykey, this.row + middleInsertSkew);
                        middleInsertSkew++;
                        // Inserted rows get copies of the selected row's link rows captured in
                        // initControlParam, so they keep the same source-bill links.
                        copyEntryRelation(model, setRow, chooseEntryLks);
                    } else {
                        // copyEntryRow appends the copy at the end of the entry, so the new row's
                        // index is the row count minus one.
                        model.copyEntryRow(entrykey, new int[]{this.row}, true);
                        setRow = model.getEntryRowCount(entrykey) - 1;
                    }
                    model.setEntryCurrentRowIndex(entrykey, setRow);
                    if (!fireEventAfterAddRow) {
                        model.endInit();
                    }
                    handleReturnDataInNewRow(view, model, returnFields, this.row, setRow, invacc);
                    // 自定义字段也需要复制
                    copySouceFiledsInfo(view, model, this.row, setRow);
                }

                pageCache.remove(INVENTORY_QUERY);
            }

        }

        // billQtyMap held the selected row's base quantity minus every matched fill; e.g. 10
        // requested with matched stock 4 and 3 gives new rows of 4 and 3 and leaves 3 on the
        // selected row.
        if (billQtyGTInvQty && StringUtils.isNotBlank(billBaseQtyCol)) {
            BigDecimal remainBaseQty = billQtyMap.get(billBaseQtyCol);
            model.setValue(billBaseQtyCol, remainBaseQty, this.row);

            if (StringUtils.isNotBlank(baseUnitCol) && materialValue != null && StringUtils.isNotBlank(billQtyCol)) {
                // The unit quantity is written only when the base unit, the row's unit and the
                // material are all known.
                DynamicObject baseUnit = (DynamicObject) model.getValue(baseUnitCol, this.row);
                Object materialMasterId = materialValue.get(MASTERID);
                // The masterid may be the id itself or a base-data object that holds it, so one
                // level is unwrapped.
                if (materialMasterId instanceof DynamicObject) {
                    materialMasterId = ((DynamicObject) materialMasterId).get(MASTERID);
                }
                if (baseUnit == null || unitValue == null) {
                    // 单位缺失时无法换算，不回填单位数量
                } else if (baseUnit.getPkValue().equals(unitValue.getPkValue())) {
                    // Same unit as the base unit, so the remainder is written unchanged.
                    model.setValue(billQtyCol, remainBaseQty, this.row);
                } else {
                    // Otherwise the remainder is multiplied by the conversion rate and rounded to
                    // the unit's precision, e.g. 3 base units at rate 0.5 give 1.5; rates are
                    // cached in unitCacheMap.
                    BigDecimal unitRate = BillUnitHelper.getUnitRateConv((Long) materialMasterId,
                            (Long) baseUnit.getPkValue(), (Long) unitValue.getPkValue(), unitCacheMap);
                    BigDecimal remainQty = PrecisionAccountHelper.dealWithprecision(unitValue, remainBaseQty.multiply(unitRate));
                    model.setValue(billQtyCol, remainQty, this.row);
                }
            }

        }

        // Events are switched back on and the whole entry is refreshed once after all rows are
        // written.
        entryGrid.setStopUpdateCell(false);
        view.updateView(this.entrykey);

    }

    /**
     * 判断当前行与库存量是否匹配
     *
     * @param model
     * @param invacc
     * @return
     */
    private boolean isMatch(IDataModel model, DynamicObject invacc) {
        // Every match field must agree for a match, and an empty matchFields list matches any
        // record. A blank inventory value against a filled document value fails; a blank document
        // value accepts any inventory value, e.g. a blank warehouse on the row with lot A on both
        // sides still matches.
        boolean isMatch = true;
        for (Map<String, Object> field : matchFields) {
            String invaccKey = (String) field.get(KEY_METADATAKEY);
            Object invaccValue = invacc.get(invaccKey);
            String currentKey = getPureKey((String) field.get(KEY_CURRENTMETADATAKEY));
            Object currentValue = model.getValue(currentKey, this.row);
            boolean invaccValueIsNull = (invaccValue == null || "".equals(invaccValue));
            boolean currentValueIsNull = (currentValue == null || "".equals(currentValue));
            // 库存值为空而单据值不为空时不匹配
            if (invaccValueIsNull && (!currentValueIsNull)) {
                isMatch = false;
                break;
            }
            // 任一边为空，继续进行下一个字段的匹配
            if (invaccValueIsNull || currentValueIsNull) {
                continue;
            }
            // 两边都不为空的情况下进行匹配
            if (currentValue instanceof DynamicObject) {
                // 字段取到的值不为空，且是基础资料
                IDataEntityType invaccValueType = ((DynamicObject) invaccValue).getDataEntityType();
                // Here both values are base data; the inventory side is cast on the assumption
                // that it is also a DynamicObject.
                if (BD_MATERIAL.equals(invaccValueType.getName())) {
                    // 物料字段特殊处理，先获取库存量中的物料
                    DynamicObject materialInfo = invacc.getDynamicObject("material");
                    // Materials are compared by master id rather than by primary key, so different
                    // records sharing one master match.
                    Object invAccMaterialMasterID = materialInfo.get(MASTERID);
                    if (invAccMaterialMasterID instanceof DynamicObject) {
                        invAccMaterialMasterID = ((DynamicObject) invAccMaterialMasterID).get(MASTERID);
                    }

                    Object billMaterialMasterId = ((DynamicObject) currentValue).get(MASTERID);
                    if (billMaterialMasterId instanceof DynamicObject) {
                        billMaterialMasterId = ((DynamicObject) billMaterialMasterId).get(MASTERID);
                    }
                    // 判断当前物料编码是否为配置的物料编码之一
                    if (billMaterialMasterId.equals(invAccMaterialMasterID)) {
                        continue;
                    } else {
                        isMatch = false;
                    }
                } else {
                    // 非物料字段，直接取PKID进行匹配
                    if (((DynamicObject) invaccValue).getPkValue().equals(((DynamicObject) currentValue).getPkValue())) {
                        continue;
                    } else {
                        isMatch = false;
                    }
                }
            } else {
                // 非基础资料，正常比较
                if (currentValue.equals(invaccValue)) {
                    continue;
                } else {
                    isMatch = false;
                }
            }
            // Reached only after a mismatch, ending the loop with isMatch false.
            break;
        }
        return isMatch;
    }

    /**
     * 初始化数据
     *
     * @param view       单据VIEW视图
     * @param model      单据数据模型
     * @param returnData 库存界面返回数据
     */
    @SuppressWarnings("unchecked")
    private void initControlParam(IFormView view, IDataModel model,
                                  Map<String, Object> returnData, DynamicObject[] invaccs) {
        // Both entries come from the mapparam part of the returned JSON; settingparam holds the
        // switches and fielddata the field mappings.
        Map<String, Object> settingParam = (Map<String, Object>) returnData.get("settingparam");
        List<Map<String, Object>> fields = (List<Map<String, Object>>) returnData.get("fielddata");

        this.appid = view.getModel().getDataEntityType().getAppId();
        this.billtype = view.getEntityId();
        this.entrykey = (String) settingParam.get("entrykey");
        this.operatekey = (String) settingParam.get("operatekey");
        // getLinkEntityKey reads billtype and entrykey, so it must run after both are set.
        this.entrykey_lk = getLinkEntityKey();
        EntryGrid entryGrid = view.getControl(this.entrykey);
        // Only the first selected row is used; with no selection row stays -1 and every
        // row-dependent setting below is skipped.
        int[] rows = entryGrid.getSelectRows();
        if (rows != null && rows.length > 0) {
            this.row = rows[0];
        }
        this.qtyRule = (String) settingParam.get("qtyrule");
        // These switches are unboxed from the maps, so a missing entry throws
        // NullPointerException.
        this.newDeal = (boolean) settingParam.get("newdeal");
        this.isDraw = (boolean) returnData.get("isDraw");

        // Mappings with a blank document key are ignored; e.g. update true and match false puts a
        // mapping in updateFields and returnFields but not matchFields.
        if (fields != null) {
            for (Map<String, Object> field : fields) {
                String currentKey = (String) field.get(KEY_CURRENTMETADATAKEY);
                if (StringUtils.isNotBlank(currentKey)) {
                    boolean isUpdateField = (boolean) field.get(KEY_UPDATE);
                    boolean isMatchField = (boolean) field.get(KEY_MATCH);
                    if (isUpdateField) {
                        this.updateFields.add(field);
                    }
                    if (isMatchField) {
                        this.matchFields.add(field);
                    }
                    if (isUpdateField || isMatchField) {
                        this.returnFields.add(field);
                    }
                }
            }
        }

        this.expandUpdateFields = (List<Map<String, String>>) returnData.get("expandUpdateFields");

        // Only a mapping that is both a match field and the material property gives materialCol,
        // which drives empty-row search and materialValue.
        materialCol = getBillMatKey(matchFields);
        // lotidCol stays null unless lot master files are in use; getLotidCol reads isUseLotMF and
        // sets lottypeid, which getLotMainFileByInvaccs needs.
        isUseLotMF = (Boolean) DispatchServiceHelper.invokeBizService("mpscmm", "mscommon",
                "LotMainFileService", "isUseLotMainFile");
        lotidCol = getLotidCol(model, updateFields);
        lotMainFileMap = Collections.emptyMap();
        if (isUseLotMF && lotidCol != null) {
            // The service call below receives the lot id key as configured and only then is it
            // trimmed to the plain field key.
            lotMainFileMap = getLotMainFileByInvaccs(invaccs);
            if (row > -1) {
                lotMainFileReturnParamMaps = (Map<String, String>) DispatchServiceHelper.invokeBizService("mpscmm", "mscommon",
                        "LotMainFileService", "getReturnParamMapping", new Object[]{model.getDataEntity(),
                                model.getEntryRowEntity(entrykey, row), lotidCol});
            }
            lotidCol = getPureKey(lotidCol);
        }

        //分录加载所有字段
        Map<String, IDataEntityProperty> allFields = model.getDataEntityType().getAllEntities().get(entrykey).getFields();
        //判断当前单据是否有行类型、产品类型
        isContainLinetype = allFields.containsKey("linetype");
        isContainProductType = allFields.containsKey("producttype");
        // The default line type is loaded from cache by its number and written into rows by
        // setLineType when the entry has a linetype field.
        defLinetypePK =
                BusinessDataServiceHelper.loadSingleFromCache("bd_linetype",
                        (new QFilter("number", "=", "010")).toArray()).getPkValue();

        // 处理第二数量控制参数
        Map<String, String> qtyKeyMap = getBillQtyAndQty2ndKey(returnFields);
        String qtyUnit2ndCol = qtyKeyMap.get("qtyunit2nd");
        String qtyCol = qtyKeyMap.get("qty");
        if (StringUtils.isNotBlank(qtyUnit2ndCol) && StringUtils.isNotBlank(qtyCol) && this.row > -1) {
            BigDecimal pageQty2nd = (BigDecimal) model.getValue(qtyUnit2ndCol, row);
            BigDecimal pageQty = (BigDecimal) model.getValue(qtyCol, row);
            if (pageQty != null && pageQty.compareTo(BigDecimal.ZERO) != 0 &&
                    (pageQty2nd == null || pageQty2nd.compareTo(BigDecimal.ZERO) == 0)) {
                updateQty2ndZero = true;
            } else {
                updateQty2ndZero = false;
            }
        }

        this.unittran = (boolean) settingParam.get("unittran");
        // 获取单位字段
        unitCol = getBillUnitKey((List<Map<String, Object>>) returnData.get("fielddata"));

        if (StringUtils.isNotBlank(materialCol) && this.row > -1) {
            materialValue = (DynamicObject) model.getValue(materialCol, this.row);
        }
        if (StringUtils.isNotBlank(unitCol) && this.row > -1) {
            unitValue = (DynamicObject) model.getValue(unitCol, this.row);
        }

        // Unit conversion needs a selected row with both a material and a unit, since quantities
        // are converted into that row's unit.
        if (this.unittran && (this.row == -1 || materialValue == null || unitValue == null)) {
            this.unittran = false;
        }
        this.middleinsert = (boolean) settingParam.get("middleinsert");
        // Middle insertion needs a selected row to insert below, so it is turned off otherwise.
        if (this.row == -1) {
            this.middleinsert = false;
        }
        // Link rows are captured only for copy-style filling with middle insertion, where
        // copyEntryRelation copies them to each inserted row.
        if (this.middleinsert && this.isDraw) {
            this.chooseEntryLks = getSrcRowRelation(model);
        }

        this.fireEventAfterAddRow = isFireEventAfterAddRow();
        // 不可回填字段
        String entryNoUpdateFieldkey = (String) settingParam.get("entrynoupdatefieldkey");
        // The list of fields never to fill comes from a field on the selected row, parsed by
        // NoUpdateFieldsAnalysisExtHelper.
        if (StringUtils.isNotBlank(entryNoUpdateFieldkey) && this.row > -1) {
            String entryNoUpdateFieldValue = (String) model.getValue(entryNoUpdateFieldkey, this.row);
            entryNoUpdateFieldValueList = NoUpdateFieldsAnalysisExtHelper.getNoUpdateFieldsList(entryNoUpdateFieldValue);
        }
        String invBaseQtyCol = null;

        // Records the selected row's starting value of each quantity field into billQtyMap; if
        // several mappings hit one group, the last wins for billBaseQtyCol and billQtyCol.
        if (this.row > -1) {
            for (Map<String, Object> field : this.updateFields) {
                String key = (String) field.get(KEY_METADATAKEY);
                String currentKey = getPureKey((String) field.get(KEY_CURRENTMETADATAKEY));
                if (StringUtils.isNotBlank(key) && ALLQTYFIELDS.contains(key)) {
                    BigDecimal reqQty = (BigDecimal) model.getValue(currentKey, this.row);
                    billQtyMap.put(currentKey, reqQty);
                }

                if (StringUtils.isNotBlank(key) && BASEQTYFIELDS.contains(key)) {
                    billBaseQtyCol = currentKey;
                    invBaseQtyCol = key;
                }
                if (StringUtils.isNotBlank(key) && UNITQTYFIELDS.contains(key)) {
                    billQtyCol = currentKey;
                }
                if (StringUtils.isNotBlank(key) && "baseunit".equals(key)) {
                    baseUnitCol = currentKey;
                }
            }
        }

        // A record counts as matched only with a selected row, a passing isMatch and a non-zero
        // row quantity; matchMap keeps the result for handleReturnDataInNewRow.
        BigDecimal invSumBaseQty = BigDecimal.ZERO;
        for (DynamicObject invAcc : invaccs) {
            boolean isMatch = this.row > -1 && isMatch(model, invAcc);
            if (this.row > -1) {
                // 当前行数量为空或为0时不参与匹配
                BigDecimal pageQty = (BigDecimal) model.getValue(qtyCol, this.row);
                if (pageQty == null || pageQty.compareTo(BigDecimal.ZERO) == 0) {
                    isMatch = false;
                }
            }
            matchMap.put(invAcc.getLong("id"), isMatch);
            // Under the reqqty rule, the base quantity of every matched record is summed for the
            // shortfall check below.
            if ("reqqty".equals(qtyRule) && this.row > -1 && isMatch && StringUtils.isNotBlank(invBaseQtyCol)
                    && StringUtils.isNotBlank(billBaseQtyCol)) {
                BigDecimal invBaseQty = invAcc.getBigDecimal(invBaseQtyCol);
                invSumBaseQty = invSumBaseQty.add(invBaseQty);
            }
        }

        // 判断当前行主数量是否大于库存主数量之和
        billQtyGTInvQty = false;
        // e.g. a requested 10 base units against matched stock 4 + 3 = 7 sets billQtyGTInvQty, so
        // no record fills the row in place.
        if ("reqqty".equals(qtyRule) && this.row > -1 && StringUtils.isNotBlank(billBaseQtyCol)) {
            BigDecimal billBaseQty = billQtyMap.get(billBaseQtyCol);
            if (billBaseQty.compareTo(invSumBaseQty) > 0) {
                billQtyGTInvQty = true;
            }
        }
    }

    /**
     * 截取字段标识中最后一个“.”之后的部分
     *
     * @param currentKey
     * @return
     */
    private String getPureKey(String currentKey) {
        // Keeps only the text after the last dot, e.g. "billentry.qty" becomes "qty"; a key
        // without a dot is returned as is, and a null key throws.
        if (currentKey.lastIndexOf('.') != -1) {
            return currentKey.substring(currentKey.lastIndexOf('.') + 1);
        }
        return currentKey;
    }

    /**
     * 获取物料在单据上的字段
     *
     * @param matchFields
     * @return
     */
    private String getBillMatKey(List<Map<String, Object>> matchFields) {
        // Returns the document field mapped to the material property among the given mappings, or
        // null when there is none.
        for (Map<String, Object> field : matchFields) {
            String key = (String) field.get(KEY_METADATAKEY);
            if (key.equals(MATERIAL)) {
                return getPureKey((String) field.get(KEY_CURRENTMETADATAKEY));
            }
        }
        return null;
    }

    /**
     * 获取单据上存货数量和辅助数量key {‘qty’:XXX,'qtyunit2nd':XXXXX}
     *
     * @param matchFields
     * @return
     */
    private Map<String, String> getBillQtyAndQty2ndKey(
            List<Map<String, Object>> matchFields) {
        // Maps "qty" to the document field of qty or avbqty and "qtyunit2nd" to that of qty2nd or
        // avbqty2nd; a later mapping overwrites an earlier one.
        Map<String, String> keyMap = new HashMap<String, String>();
        for (Map<String, Object> field : matchFields) {
            String key = (String) field.get(KEY_METADATAKEY);
            String currentKey = getPureKey((String) field.get(KEY_CURRENTMETADATAKEY));
            if ("avbqty".equals(key) || "qty".equals(key)) {
                keyMap.put("qty", currentKey);
            }
            if ("avbqty2nd".equals(key) || "qty2nd".equals(key)) {
                keyMap.put("qtyunit2nd", currentKey);
            }

        }
        return keyMap;
    }

    /**
     * 获取单据单位在单据上的字段
     *
     * @param updateFields
     * @return
     */
    private String getBillUnitKey(List<Map<String, Object>> updateFields) {
        // Returns the trimmed document field mapped to the unit property, or null when the list is
        // null or has no unit mapping.
        if (updateFields != null) {
            for (Map<String, Object> field : updateFields) {
                String key = (String) field.get(KEY_METADATAKEY);
                if (key.equals("unit")) {
                    return getPureKey((String) field.get(KEY_CURRENTMETADATAKEY));
                }
            }
        }
        return null;
    }

    /**
     * 获取业务策略类，存储信息策略类，仓库接口类
     *
     * @param currentKey
     * @param invacc
     * @param model
     * @return
     */
    private DynamicObject getMaterialStrategy(String currentKey,
                                              DynamicObject invacc, IDataModel model) {
        // Reads the target document field's base-data type; a field of type bd_material gets the
        // balance material itself, signalled by returning null.
        IDataEntityType strategyType = ((MaterielProp) MetadataServiceHelper
                .getDataEntityType(billtype).getAllFields().get(currentKey))
                .getComplexType();
        String materialStrategy = strategyType.getName();
        if (materialStrategy.equals(BD_MATERIAL)) {
            return null;
        }

        DynamicObject material = invacc.getDynamicObject("material");
        // 获取当前库存的物料，组织，用于提示用户
        DynamicObject accOrg = invacc.getDynamicObject("org");

        // Names are read only for the error message raised when no strategy record exists.
        String materialName = material.getLocaleString("name").getLocaleValue();
        String materialStrategyname = strategyType.getDisplayName().getLocaleValue();

        long orgId;
        String orgName;
        if (BD_MATERIALINVENTORYINFO.equals(materialStrategy)) {
            orgId = Long.parseLong(accOrg.getPkValue().toString());
            orgName = accOrg.getLocaleString("name").getLocaleValue();
        } else {
            // Strategy types other than inventory info use the document's main organization, which
            // must be filled or a KDBizException is thrown.
            String purMainOrgf = model.getDataEntityType().getMainOrg();
            DynamicObject orgDyc = (DynamicObject) model.getValue(purMainOrgf);
            if (orgDyc == null) {
                throw new KDBizException(ResManager.loadKDString("主业务组织不能为空。",
                        "InventoryQuery_2", "bos-ext-scmc"));
            }
            orgId = Long.valueOf(orgDyc.getPkValue().toString());
            orgName = orgDyc.getLocaleString("name").getLocaleValue();
        }
        // The strategy record is found through the balance material's primary key matched against
        // masterid.id.
        QFilter qFilter = new QFilter("masterid.id", "=", material.getPkValue());
        material = getMaterialStrategyDyc(qFilter, orgId, materialStrategy, orgName,
                materialName, materialStrategyname);
        return material;
    }

    private DynamicObject getMaterialStrategyDyc(QFilter qFilter,
                                                 long orgId, String materialFormId, String orgName,
                                                 String materialName, String strategyName) {
        // Adds the base-data visibility filter for the organization, then loads the first matching
        // record from cache; none found throws a KDBizException naming organization, material and
        // strategy.
        qFilter.and(BaseDataServiceHelper.getBaseDataFilter(materialFormId, orgId));
        DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(
                materialFormId, new QFilter[]{qFilter});

        if (material == null) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("请维护【%s】下【%s】的%s。",
                            "InventoryQuery_0", "bos-ext-scmc"), orgName, materialName,
                    strategyName));
        }
        return material;
    }

    /**
     * Maps balance id to lot master file id. Balances with a lot number are left-joined to bd_lot
     * records of lottypeid by number; no lot numbers means no query and an empty map.
     */
    private Map<Long, Long> getLotMainFileByInvaccs(DynamicObject[] invaccs) {
        Map<Long, Long> map = new HashMap<>(invaccs.length);

        RowMeta billentryRowMeta = new RowMeta(new Field[]{
                new Field("id", DataType.LongType),
                new Field("matPK", DataType.LongType),
                new Field("orgId", DataType.LongType),
                new Field("lotnum", DataType.StringType),
        });
        DataSetBuilder billentryDsBuilder = Algo.create(getClass().getName()).createDataSetBuilder(billentryRowMeta);

        Set<String> lotnums = new HashSet<>(invaccs.length);
        for (DynamicObject invacc : invaccs) {
            String lotnum = invacc.getString("lotnum");
            if (lotnum != null && !lotnum.isEmpty()) {
                final Object orgId = invacc.getDynamicObject("org").getPkValue();
                final Object matPK = invacc.getDynamicObject("material").getPkValue();
                final Object id = invacc.getPkValue();
                lotnums.add(lotnum);
                billentryDsBuilder.append(new Object[]{id, matPK, orgId, lotnum});
            }
        }
        if (!lotnums.isEmpty()) {
            DataSet billentryDataSet = billentryDsBuilder.build();

            DataSet lotMainFileDataSet = QueryServiceHelper.queryDataSet(getClass().getName(),
                    "bd_lot", "id as mainfileid,number as mflotnumber, material as mfmaterialid,createorg as mfinvorg",
                    new QFilter("number", "in", lotnums).and("masterfiletype", "=", this.lottypeid).toArray(), "");
            JoinDataSet tempDataSet = billentryDataSet.leftJoin(lotMainFileDataSet).on("lotnum", "mflotnumber");
            Integer unqCtrl = (Integer) DispatchServiceHelper.invokeBizService("mpscmm", "mscommon",
                    "LotMainFileService", "getUnqctrl");

            // The uniqueness-control code from the service decides extra join keys: 2 or 4 also
            // match material, 3 or 4 also match organization.
            if (unqCtrl == 2 || unqCtrl == 4) {
                tempDataSet.on("matPK", "mfmaterialid");
            }
            if (unqCtrl == 3 || unqCtrl == 4) {
                tempDataSet.on("orgId", "mfinvorg");
            }
            DataSet billLotRelWithMatDataSet = tempDataSet.select(billentryDataSet.getRowMeta().getFieldNames()
                    , lotMainFileDataSet.getRowMeta().getFieldNames()).finish();
            while (billLotRelWithMatDataSet.hasNext()) {
                Row row = billLotRelWithMatDataSet.next();
                // A balance joined to several lot records keeps the last one read.
                map.put(row.getLong("id"), row.getLong("mainfileid"));
            }
        }
        return map;
    }

    /**
     * 返回单据分录中物料字段为：matKey 的第一个空行 如果返回的第一个空行没有，则返回-1
     *
     * @param model
     * @param matKey
     * @return
     */
    private int getNullRow(IDataModel model, String matKey) {
        // Returns the first row whose material is empty, e.g. rows [material A, empty kit child,
        // empty] give 2; -1 when there is no entry key, no rows or no such row.
        if (this.entrykey == null) {
            return -1;
        }
        DynamicObjectCollection entryCols = model
                .getEntryEntity(this.entrykey);
        if (entryCols == null || entryCols.size() == 0) {
            return -1;
        }
        for (int i = 0; i < entryCols.size(); i++) {
            if (entryCols.get(i).getDynamicObject(matKey) == null) {
                if (!isContainProductType) {
                    return i;
                }
                String productType = entryCols.get(i).getString("producttype");
                //如果是bico父件子件的行，search跳过
                if (!"kitparent".equals(productType) && !"kitchild".equals(productType)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * 设置默认行类型
     *
     * @param model
     * @param row
     */
    private void setLineType(IDataModel model, int row) {

        // Written without change events and only when the entry has a linetype field.
        if (isContainLinetype) {
            model.beginInit();
            model.setValue("linetype",
                    this.defLinetypePK, row);
            model.endInit();
        }
    }

    /**
     * Finds the lot id field from the first lot number update mapping via the lot master file bill
     * config; also sets lottypeid, which getLotMainFileByInvaccs filters on.
     */
    private String getLotidCol(IDataModel model, List<Map<String, Object>> updateFields) {
        if (!isUseLotMF) {
            return null;
        }
        String lotnumKey = null;
        for (Map<String, Object> field : updateFields) {
            String key = (String) field.get(KEY_METADATAKEY);
            if ("lotnum".equals(key)) {
                lotnumKey = (String) field.get(KEY_CURRENTMETADATAKEY);
                break;
            }
        }
        if (lotnumKey != null) {
            DynamicObject bill = model.getDataEntity();
            Set<DynamicObject> lotCfgs = (Set<DynamicObject>) DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "LotMainFileService", "getLotMainFileBillConfigByBillAndLotNum",
                    new Object[]{billtype, entrykey, bill, lotnumKey});
            if (lotCfgs == null || lotCfgs.size() == 0) {
                return null;
            } else {
                // The config comes from a Set, so when several exist the one taken is whichever
                // the Set yields first.
                DynamicObject lotCfg = new ArrayList<>(lotCfgs).get(0);
                String lotidCol = lotCfg.getString("lotidfield");
                lottypeid = lotCfg.getDynamicObject("masterfiletype").getLong("id");
                return lotidCol;
            }
        }
        return null;
    }

    /**
     * A balance with no entry in lotMainFileMap writes 0 as the lot id.
     */
    private void setLotIdValue(IDataModel model, int row, Long invaccId) {
        if (lotidCol != null) {
            Long lotid = lotMainFileMap.getOrDefault(invaccId, 0L);
            model.setValue(lotidCol, lotid, row);
        }
    }

    /**
     * Copies the selected row's copyable fields to the new row, only when the material is the same
     * and a row is selected.
     */
    private void setNotAccFields(IDataModel model, List<Map<String, Object>> returnFields, int selectRow,
                                 int newRow, boolean materialSame) {
        if ((selectRow > -1) && materialSame) {
            // Fields filled from inventory, the lot id field and lot master return fields are
            // excluded, so copying never overwrites them.
            Set<String> entryFillFields = new HashSet<>(returnFields.size());
            for (Map<String, Object> field : returnFields) {
                String currentKey = getPureKey((String) field.get(KEY_CURRENTMETADATAKEY));
                entryFillFields.add(currentKey);
            }
            if (lotidCol != null) {
                entryFillFields.add(lotidCol);
                for (String lotMainFileReturnField : lotMainFileReturnParamMaps.values()) {
                    entryFillFields.add(getPureKey(lotMainFileReturnField));
                }
            }
            Map<String, EntityType> allEntities = model.getDataEntityType().getAllEntities();
            Map<String, IDataEntityProperty> entryKeyMap = allEntities.get(entrykey).getFields();
            for (Map.Entry<String, IDataEntityProperty> entryField : entryKeyMap.entrySet()) {
                String field = entryField.getKey();
                IFieldHandle fieldHandle = (IFieldHandle) entryField.getValue();
                boolean copyable = fieldHandle.isCopyable();
                if (!entryFillFields.contains(field) && copyable) {
                    // Each copy runs inside beginInit and endInit, so no change events fire.
                    model.beginInit();
                    model.setValue(field, model.getValue(field, selectRow), newRow);
                    model.endInit();
                }
            }
        }
    }


    /**
     * 匹配到数据后回填库存量中的数据
     *
     * @param view          当前页面视图
     * @param model         当前页面模型
     * @param updateFields  库存量和单据匹配关系
     * @param row           当前行行号
     * @param invacc        库存量
     */
    private void handleReturnDataInMatchedRow(IFormView view, IDataModel model,
                                              List<Map<String, Object>> updateFields, int row, DynamicObject invacc) {
        // Only an empty row found by search gets the default line type; a selected row keeps its
        // own.
        if (this.row == -1) {
            setLineType(model, row);
        }

        // 用于存储数量关键信息，返回之后用于回填数量
        Map<String, BigDecimal> avbQtyMap = new HashMap<String, BigDecimal>(3);
        Map<String, BigDecimal> qtyMap = new HashMap<String, BigDecimal>(3);
        Map<String, String> invQtyMap = new HashMap<String, String>(9);
        // Stays 0 until the material mapping has been processed earlier in the loop; the unit-rate
        // lookups below read this value.
        Long materialmasterid = 0L;
        for (Map<String, Object> field : updateFields) {
            String key = (String) field.get(KEY_METADATAKEY);
            String currentKey = getPureKey((String) field.get(KEY_CURRENTMETADATAKEY));
            String returnKey = ((String) field.get(KEY_RETURNCL));
            if (StringUtils.isNotEmpty(returnKey)) {
                returnKey = getPureKey((String) field.get(KEY_RETURNCL));
            }
            // 不可回填字段处理（分录不可回填）
            if (entryNoUpdateFieldValueList.contains(currentKey)) {
                continue;
            }
            // 处理数量类特殊字段，取最小数量
            if ((StringUtils.isNotBlank(key)) && ALLQTYFIELDS.contains(key)) {
                BigDecimal reqqty = (BigDecimal) model.getValue(currentKey, row);
                BigDecimal proqty = (BigDecimal) invacc.get(key);
                // With unit conversion the stock quantity is converted from the balance unit to
                // the row unit and rounded to that unit's precision.
                if (this.unittran && UNITQTYFIELDS.contains(key)) {
                    DynamicObject rowUnitValue = invacc.getDynamicObject("unit");
                    BigDecimal unitRate = BillUnitHelper.getUnitRateConv(materialmasterid,
                            (Long) rowUnitValue.getPkValue(), (Long) this.unitValue.getPkValue(),
                            this.unitCacheMap);
                    proqty = PrecisionAccountHelper.dealWithprecision(this.unitValue,
                            proqty.multiply(unitRate));
                }
                BigDecimal value;
                if ((reqqty != null) && (reqqty.compareTo(BigDecimal.ZERO) != 0)
                        && !"proqty".equals(qtyRule)) {
                    value = reqqty.compareTo(proqty) > 0 ? proqty : reqqty;
                } else {
                    value = proqty;
                }
                // The remaining requested quantity drops by the filled amount, e.g. 10 minus 6
                // leaves 4; zero or negative fills count only for NEGATIVE_BILLS.
                if (value.compareTo(BigDecimal.ZERO) > 0 || NEGATIVE_BILLS.contains(view.getEntityId())) {
                    billQtyMap.put(currentKey, billQtyMap.getOrDefault(currentKey, BigDecimal.ZERO).subtract(value));
                }
                setModelValue(view, model, row, currentKey, value, key);
                if (StringUtils.isNotEmpty(returnKey)) {
                    setModelValue(view, model, row, returnKey, value, key);
                }

                // 记录数量类数据，用于后续回填对应数量
                if (AVBFIELDS.contains(key)) {
                    avbQtyMap.put(currentKey, value);
                } else if (QTYFIELDS.contains(key)) {
                    qtyMap.put(currentKey, value);
                }
                // Records balance key to document column so setBillQtyByDirFromQty can rewrite the
                // quantities after all fields are set.
                invQtyMap.put(key, currentKey);
                continue;
            }

            // 若单位转换，单位不做处理
            if (this.unittran && "unit".equals(key)) {
                continue;
            }

            // 处理非数量类特殊字段
            Object accValue = invacc.get(key);
            if (accValue instanceof DynamicObject) {
                IDataEntityType accType = ((DynamicObject) accValue).getDataEntityType();
                if (BD_MATERIAL.equals(accType.getName())) {
                    // Material is written as the strategy record's key when the field points to a
                    // strategy type, and as the material key otherwise.
                    DynamicObject materialStrategy = getMaterialStrategy(currentKey, invacc, model);
                    Object matPK = materialStrategy == null ? ((DynamicObject) accValue).getPkValue()
                            : materialStrategy.getPkValue();
                    model.setValue(currentKey, matPK, row);
                    materialmasterid = ((DynamicObject) accValue).getLong("id");
                    continue;
                }
            }
            setModelValue(view, model, row, currentKey, accValue, key);
            if (StringUtils.isNotEmpty(returnKey)) {
                setModelValue(view, model, row, returnKey, accValue, key);
            }

            // After a lot number is written, the lot id field gets the linked lot master file id.
            if (isUseLotMF && "lotnum".equals(key)) {
                Long invaccId = invacc.getLong("id");
                setLotIdValue(model, row, invaccId);
            }
        }
        // Quantities are rewritten last so their change handling sees the final unit, material and
        // expand fields.
        setExpandUpdateFields(view, model, row, invacc);
        setBillQtyByDirFromQty(view, model, row, qtyMap, invQtyMap, "qty", "qty2nd");
        setBillQtyByDirFromQty(view, model, row, avbQtyMap, invQtyMap, "avbqty", "avbqty2nd");
        // The hook receives the filled row as both the source and the target row.
        if (enableApps.contains(appid))
            DispatchServiceHelper.invokeBizService("scmc",
                    appid, "InvqueryService", "afterReturnRow",
                    new Object[]{view, this.entrykey, row, row, operatekey});
    }

    /**
     * 新增行并回填数据
     *
     * @param view          当前页面视图
     * @param model         当前页面模型
     * @param returnFields  库存量和单据匹配关系
     * @param selectRow     选中行行号
     * @param newRow        新增行行号
     * @param invacc        库存量
     */
    private void handleReturnDataInNewRow(IFormView view, IDataModel model,
                                           List<Map<String, Object>> returnFields, int selectRow, int newRow,
                                           DynamicObject invacc) {
        // New rows always get the default line type when the entry has one, before the
        // beforeCreateRow hook runs.
        setLineType(model, newRow);
        if (enableApps.contains(appid))
            DispatchServiceHelper.invokeBizService("scmc",
                    appid, "InvqueryService", "beforeCreateRow",
                    new Object[]{view, this.entrykey, selectRow, newRow, operatekey});

        // Every loaded record has an entry from initControlParam, so unboxing here does not see a
        // null.
        boolean isMatch = matchMap.get(invacc.getLong("id"));
        boolean materialSame = false;

        // 用于处理数量关键信息相关字段，回填数量时对应数量
        Map<String, BigDecimal> avbQtyMap = new HashMap<String, BigDecimal>(3);
        Map<String, BigDecimal> qtyMap = new HashMap<String, BigDecimal>(3);
        Map<String, String> invQtyMap = new HashMap<String, String>(9);
        // Stays 0 until the material mapping has been processed earlier in the loop; the unit-rate
        // lookup below reads this value.
        Long materialmasterid = 0L;
        for (Map<String, Object> field : returnFields) {
            String key = (String) field.get(KEY_METADATAKEY);
            String currentKey = getPureKey((String) field.get(KEY_CURRENTMETADATAKEY));
            String returnKey = ((String) field.get(KEY_RETURNCL));
            if (StringUtils.isNotEmpty(returnKey)) {
                returnKey = getPureKey((String) field.get(KEY_RETURNCL));
            }

            // 特殊字段处理
            Object accValue = invacc.get(key);
            if (accValue instanceof DynamicObject) {
                IDataEntityType accType = ((DynamicObject) accValue).getDataEntityType();
                if (BD_MATERIAL.equals(accType.getName())) {
                    DynamicObject materialStrategy = getMaterialStrategy(currentKey, invacc, model);
                    Object matPK = materialStrategy == null ? ((DynamicObject) accValue).getPkValue()
                            : materialStrategy.getPkValue();
                    model.beginInit();
                    // Clearing material without events first makes the next setValue a change from
                    // empty, even on a copied row that already held this material.
                    model.setValue(currentKey, null, newRow);
                    if (StringUtils.isNotEmpty(returnKey)) {
                        model.setValue(returnKey, null, newRow);
                    }
                    model.endInit();
                    model.setValue(currentKey, matPK, newRow);
                    if (StringUtils.isNotEmpty(returnKey)) {
                        model.setValue(returnKey, matPK, newRow);
                    }
                    // materialSame turns on only if the new material's key equals the selected
                    // row's, which enables unit filling and field copying.
                    if (materialValue != null) {
                        materialSame = matPK.equals(materialValue.getPkValue());
                    }
                    materialmasterid = ((DynamicObject) accValue).getLong("id");
                    continue;
                }
            }

            // 若物料相同，根据物料维护的单位自动填充单位
            if (this.unittran && materialSame && "unit".equals(key)) {
                setModelValue(view, model, newRow, currentKey, unitValue, key);
                if (StringUtils.isNotEmpty(returnKey)) {
                    setModelValue(view, model, newRow, returnKey, unitValue, key);
                }
                continue;
            }

            // 数量关键信息相关字段
            if (StringUtils.isNotBlank(key) && ALLQTYFIELDS.contains(key)) {
                BigDecimal accBigDecimal = (BigDecimal) accValue;
                if (this.unittran && materialSame && UNITQTYFIELDS.contains(key)) {
                    DynamicObject rowUnitValue = invacc.getDynamicObject("unit");
                    BigDecimal unitRate = BillUnitHelper.getUnitRateConv(materialmasterid,
                            (Long) rowUnitValue.getPkValue(), (Long) this.unitValue.getPkValue(),
                            this.unitCacheMap);
                    accBigDecimal = PrecisionAccountHelper.dealWithprecision(this.unitValue,
                            accBigDecimal.multiply(unitRate));
                }
                BigDecimal qtyValue = accBigDecimal;
                // For a matched record the quantity is capped by what remains, clamped at zero:
                // remaining 3 against stock 4 gives 3 and leaves 0, so the next record gets 0.
                // Unmatched records take the full stock.
                if (isMatch) {
                    BigDecimal reqQty = billQtyMap.get(currentKey);
                    if (reqQty.compareTo(BigDecimal.ZERO) < 0) {
                        reqQty = BigDecimal.ZERO;
                    }
                    // The proqty rule fills the full stock quantity but still reduces the
                    // remainder.
                    if ("proqty".equals(qtyRule)) {
                        qtyValue = accBigDecimal;
                    } else {
                        qtyValue = reqQty.compareTo(accBigDecimal) > 0 ? accBigDecimal : reqQty;
                    }

                    if (qtyValue.compareTo(BigDecimal.ZERO) > 0 || NEGATIVE_BILLS.contains(view.getEntityId())) {
                        billQtyMap.put(currentKey, reqQty.subtract(qtyValue));
                    }
                }
                if (AVBFIELDS.contains(key)) {
                    avbQtyMap.put(currentKey, qtyValue);
                } else if (QTYFIELDS.contains(key)) {
                    qtyMap.put(currentKey, qtyValue);
                }
                invQtyMap.put(key, currentKey);
                setModelValue(view, model, newRow, currentKey, qtyValue, key);
                if (StringUtils.isNotEmpty(returnKey)) {
                    setModelValue(view, model, newRow, returnKey, qtyValue, key);
                }
                continue;
            }

            // 其他普通字段
            setModelValue(view, model, newRow, currentKey, accValue, key);
            if (StringUtils.isNotEmpty(returnKey)) {
                setModelValue(view, model, newRow, returnKey, accValue, key);
            }

            if (isUseLotMF && "lotnum".equals(key)) {
                Long invaccId = invacc.getLong("id");
                setLotIdValue(model, newRow, invaccId);
            }

        }

        // Copying from the selected row runs after inventory fields, skipping every field just
        // filled.
        setNotAccFields(model, returnFields, selectRow, newRow, materialSame);

        setExpandUpdateFields(view, model, newRow, invacc);

        // 特殊数量字段处理
        setBillQtyByDirFromQty(view, model, newRow, qtyMap, invQtyMap, "qty", "qty2nd");
        setBillQtyByDirFromQty(view, model, newRow, avbQtyMap, invQtyMap, "avbqty", "avbqty2nd");

        if (enableApps.contains(appid))
            DispatchServiceHelper.invokeBizService("scmc",
                    appid, "InvqueryService", "afterReturnRow",
                    new Object[]{view, this.entrykey, selectRow, newRow, operatekey});
    }

    /**
     * 复制来源相关字段
     *
     * @param view       当前页面视图
     * @param model      当前页面模型
     * @param currentRow 当前页面被选中行行号
     * @param newRow     插入的新行行号
     */
    private void copySouceFiledsInfo(IFormView view, IDataModel model, int currentRow, int newRow) {

        // The copy runs inside beginInit and endInit, so it raises no change events; each field is
        // refreshed on screen individually.
        model.beginInit();

        DynamicObject rowData = model.getEntryRowEntity(this.entrykey, currentRow);
        DynamicObject newRowData = model.getEntryRowEntity(this.entrykey, newRow);
        // The new row is flagged as push-changed while the listed source and link columns are
        // copied.
        newRowData.getDataEntityState().setPushChanged(true);

        Map<String, IDataEntityProperty> allEntryFields =
                model.getDataEntityType().getAllEntities().get(entrykey).getFields();

        for (String key : SCMC_SOURCE_COLS) {
            // Only columns that exist in this entry are copied.
            if (allEntryFields.containsKey(key)) {
                newRowData.set(key, rowData.get(key));
                view.updateView(key, newRow);
            }
        }

        model.endInit();
    }

    private void setBillQty(IDataModel model, int row, Map<String, BigDecimal> qtyMap,
                            Map<String, String> invQtyMap, String invQtyCol) {
        String invQtyBillCol = invQtyMap.get(invQtyCol);
        if ((invQtyBillCol == null)) {
            return;
        }
        // Writing -1 without events first means the real value always changes the field, so its
        // change handling runs even if the value is unchanged.
        model.beginInit();
        model.setValue(invQtyBillCol, BigDecimal.ONE.negate(), row);
        model.endInit();
        model.setValue(invQtyBillCol, qtyMap.get(invQtyBillCol), row);
    }

    /**
     * 回填数量关键信息
     *
     * @param view      当前页面视图
     * @param model     当前页面模型
     * @param setRow    当前要回填的行
     * @param qtyMap    库存中中数量关键信息
     * @param invQtyMap 库存中单位类数量关键信息集合
     * @param qtyCol    数量关键字属性名称
     * @param qty2ndCol 第二数量关键字属性名称
     */
    private void setBillQtyByDirFromQty(IFormView view, IDataModel model, int setRow,
                                        Map<String, BigDecimal> qtyMap,
                                        Map<String, String> invQtyMap, String qtyCol, String qty2ndCol) {
        // Rewrites the main quantity, then the second quantity: zero when updateQty2ndZero is set,
        // otherwise the filled value with negatives replaced by zero.
        setBillQty(model, setRow, qtyMap, invQtyMap, qtyCol);
        String qty2ndBillCol = invQtyMap.get(qty2ndCol);
        if ((qty2ndBillCol == null)) {
            return;
        }
        // update 2nd unit in form
        if (updateQty2ndZero) {
            setModelValue(view, model, setRow, qty2ndBillCol, BigDecimal.ZERO, qty2ndCol);
        } else {
            if ((qty2ndBillCol != null)) {
                BigDecimal avbqty2ndValue = qtyMap.get(qty2ndBillCol).compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO
                        : qtyMap.get(qty2ndBillCol);
                setModelValue(view, model, setRow, qty2ndBillCol, avbqty2ndValue, qty2ndCol);
            }
        }
    }

    /**
     * 获取行关联分录交易标识
     * @return
     */
    private String getLinkEntityKey() {
        // Returns the link entry whose parent is this entry, or an empty string when the entry has
        // none.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(billtype);
        Map<String, EntityType> allEntities = mainType.getAllEntities();

        for (EntityType entity : allEntities.values()) {
            if (entity instanceof LinkEntryType && entrykey.equals(entity.getParent().getName()))
                return entity.getName();
        }
        return "";
    }

    /**
     * 获取上游单据分录行和下游单据分录行对应关系
     * @param model
     * @return
     */
    private DynamicObjectCollection getSrcRowRelation(IDataModel model) {
        // Returns the selected row's link rows; needs a selected row and the link key.
        DynamicObjectCollection entrys = model.getEntryEntity(this.entrykey);
        DynamicObject selectedEntry = entrys.get(this.row);
        return selectedEntry.getDynamicObjectCollection(this.entrykey_lk);
    }

    /**
     * 复制分录行和相似单据分录行关联关系
     * @param model
     * @param setRow
     * @param srcEntryLks
     */
    private void copyEntryRelation(IDataModel model, int setRow, DynamicObjectCollection srcEntryLks) {
        // Builds new link rows that copy seq and the link-prefixed fields, e.g. with link key
        // billentry_lk it copies billentry_lk_sid.
        if (srcEntryLks == null || srcEntryLks.isEmpty())
            return;
        DynamicObject entry = model.getEntryEntity(this.entrykey).get(setRow);
        DynamicObjectCollection newEntryLk = entry.getDynamicObjectCollection(this.entrykey_lk);
        for (DynamicObject srcEntryLk : srcEntryLks) {
            DynamicObject newLk = new DynamicObject(srcEntryLk.getDynamicObjectType());
            newLk.set("seq", srcEntryLk.get("seq"));
            newLk.set(this.entrykey_lk + "_stableid", srcEntryLk.get(this.entrykey_lk + "_stableid"));
            newLk.set(this.entrykey_lk + "_sbillid", srcEntryLk.get(this.entrykey_lk + "_sbillid"));
            newLk.set(this.entrykey_lk + "_sid", srcEntryLk.get(this.entrykey_lk + "_sid"));
            newEntryLk.add(newLk);
        }
    }

    /**
     * 设置扩展更新字段
     * 类型：acc -- 库存台账
     * 		fix -- 固定值
     * @param model
     * @param row
     */
    private void setExpandUpdateFields(IFormView view, IDataModel model, int row, DynamicObject invacc) {
        // acc reads the balance property named in formula; fix writes the formula text itself.
        // Fixed values pass a null source key, so setModelValue writes them without events.
        for (Map<String, String> field : this.expandUpdateFields) {
            String currentkey = field.get(EXPANDUPDATE_KEY);
            String type = field.get(EXPANDUPDATE_TYPE);
            String formula = field.get(EXPANDUPDATE_FORMULA);
            switch (type) {
                case EXPANDUPDATE_ACC:
                    Object value = invacc.get(formula);
                    setModelValue(view, model, row, getPureKey(currentkey), value, formula);
                    break;
                case EXPANDUPDATE_FIX:
                    setModelValue(view, model, row, getPureKey(currentkey), formula, null);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 设置分录中某一列的值
     *
     * @param model      模型
     * @param row        行
     * @param currentKey 字段名
     * @param value      字段值
     */
    private void setModelValue(IFormView view, IDataModel model, int row, String currentKey, Object value,
                               String invaccCol) {
        // Fields in NOTUPDATEFIELDS, or with no source key, are written inside beginInit and
        // endInit with no change events; others fire them. The cell is always refreshed.
        if ((invaccCol != null && !NOTUPDATEFIELDS.contains(invaccCol))) {
            model.setValue(currentKey, value, row);
        } else {
            model.beginInit();
            model.setValue(currentKey, value, row);
            model.endInit();
        }
        view.updateView(currentKey, row);
    }

    /**
     * 判断是否触发新增行之后的事件
     *
     * @return
     */
    private boolean isFireEventAfterAddRow() {
        // Returns false, so new rows are created inside beginInit and endInit.
        return false;
    }

    /**
     * Adds reserved quantities to each balance's lock quantities when the application parameter is
     * enabled, after summing reserve rows per balance id.
     */
    private void mergeReverseQty(Long[] invAccIdArr, DynamicObject[] invaccs) {
        if (invAccIdArr == null || invAccIdArr.length == 0 || invaccs == null || invaccs.length == 0) {
            return;
        }
        if (!getScmParam()) {
            return;
        }
        QFilter spFilter = new QFilter("invid", "in", invAccIdArr);
        DataSet spReserveDataSet = QueryServiceHelper.queryDataSet("InventoryQueryCallBack",
                "msmod_reserve_bal_sp", "invid,baseqty as lockbaseqty,qty as lockqty,qty2nd as lockqty2nd",
                spFilter.toArray(), null);
        if (!spReserveDataSet.hasNext()) {
            return;
        }
        // Rows are summed per balance id, so each balance gets one addition per lock field.
        spReserveDataSet = spReserveDataSet.groupBy(new String[]{"invid"}).sum("lockbaseqty")
                .sum("lockqty").sum("lockqty2nd").finish();
        while (spReserveDataSet.hasNext()) {
            Row spReserveData = spReserveDataSet.next();
            for (DynamicObject invAcc : invaccs) {
                if (spReserveData.getLong("invid").equals(invAcc.getLong("id"))) {
                    addSpQty(invAcc, spReserveData, "lockqty");
                    addSpQty(invAcc, spReserveData, "lockbaseqty");
                    addSpQty(invAcc, spReserveData, "lockqty2nd");
                    break;
                }
            }
        }
    }

    /**
     * Adds the summed reserved quantity to the balance field, e.g. lock 2 plus reserved 3 gives 5.
     */
    private void addSpQty(DynamicObject invAcc, Row row, String key) {
        BigDecimal lockQty = invAcc.getBigDecimal(key);
        BigDecimal lockQtySp = row.getBigDecimal(key);
        invAcc.set(key, lockQty.add(lockQtySp));
    }

    /**
     * 获取参数配置
     *
     * @return
     */
    private boolean getScmParam() {
        //获取参数配置
        QFilter qFilter = new QFilter("number", "=", "INV0007");
        // Reads the enable flag of the parameter record with this number; when no record exists
        // the result is false.
        DynamicObject scmParam = QueryServiceHelper.queryOne("sbs_scmcapplevelparam",
                "enable", qFilter.toArray());

        //未查到参数时返回false
        if (scmParam == null) {
            return false;
        }
        return scmParam.getBoolean("enable");
    }

}
