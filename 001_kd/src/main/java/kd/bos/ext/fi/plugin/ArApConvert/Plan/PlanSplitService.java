/*
 * Turns a receivable or payable bill into plan rows: detail entries are grouped by the scheme's
 * dimension fields with their price-tax totals summed, and each group is then split into one row
 * per payment stage. execute may first append the source bill number and id fields to dimensions.
 * groupDetailEntryByDimension then builds the ordered groups, and splitGroupDataByCondition
 * applies either the bill's own payment condition or, when the bill has none and the parameter
 * allows, the conditions loaded from the source sales or purchase orders. Stage amounts are
 * rounded one at a time, and the last stage takes the remainder, so a group's stages add up to its
 * totals. No constructor here sets the field-name members, so a subclass must fill them before
 * execute runs.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.ext.fi.plugin.ArApConvert.helper.SystemParameterHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class PlanSplitService implements IPlanSplitService {
    private static final Log logger = LogFactory.getLog(PlanSplitService.class);
    /**
     * Every group key starts with this prefix, so a bill with no dimensions gets a single group
     * whose key is just the prefix.
     */
    private static final String DIMENSIONKEY_PREIX = "dimensionkeyPreix";
    protected DynamicObject finBill;//例如：应收清单，应收合单，应付清单
    /**
     * Holds the detail field keys that define a group. execute appends to this list, so it must be
     * mutable, and it grows again on each further call.
     */
    protected List<String> dimensions;
    protected String entityName;
    protected String detailEntryName;//例如：应收明细信息，应付明细信息
    protected String detailPriceTaxTotalName;//例如：明细价税合计
    protected String detailPriceTaxTotalLocalName;//例如：明细价税合计本位币
    protected String priceTaxTotalName;//例如：应收价税合计
    protected String priceTaxTotalLocalName;//例如：应收价税合计本位币
    protected String paycondName;//例如：收款条件
    protected String detailCoreBillTypeName;//例如：来源单据类型
    protected String detailCoreBillTypeValue;//例如：销售订单{sm_salorder}，采购订单{pm_purorder}
    protected String detailCoreBillNo;//例如：来源单据编号
    protected String detailCoreBillId;//例如：来源单据id
    /**
     * When set, these entries replace the bill's detail entry collection, both for grouping and
     * for collecting source order ids.
     */
    protected List<DynamicObject> needGroupDetailEntries;

    /**
     * A null scheme leaves dimensions empty, so all detail entries fall into one group unless
     * execute adds the source bill fields.
     */
    public PlanSplitService(DynamicObject finBill, DynamicObject scheme) {
        this.finBill = finBill;
        this.entityName = finBill.getDataEntityType().getName();
        if (scheme != null) {
            this.dimensions = PlanSplitSchemeServiceHelper.getDimensionsByScheme(scheme);
        } else {
            this.dimensions = new ArrayList<>(8);
        }
    }

    public PlanSplitService(DynamicObject finBill, List<DynamicObject> detailEntries, DynamicObject scheme) {
        this.finBill = finBill;
        this.entityName = finBill.getDataEntityType().getName();
        if (scheme != null) {
            this.dimensions = PlanSplitSchemeServiceHelper.getDimensionsByScheme(scheme);
        } else {
            this.dimensions = new ArrayList<>(8);
        }
        this.needGroupDetailEntries = detailEntries;
    }


    /**
     * The caller's list is kept rather than copied, and execute appends to it.
     */
    public PlanSplitService(DynamicObject finBill, List<String> dimensions) {
        this.finBill = finBill;
        this.entityName = finBill.getDataEntityType().getName();
        this.dimensions = dimensions;
    }

    @Override
    public List<PlanRowData> execute(){
        // The plan-settlement parameter is read for the bill's organization, with the AR flag set
        // only for "ar_finarbill".
        boolean isPlanSettle = SystemParameterHelper.isPlanSettle(finBill.getLong("org.id"), "ar_finarbill".equals(entityName));
        boolean allowMaterialSplitPlanEntry = PlanSplitServiceHelper.allowMaterialSplitPlanEntry();
        /*
         * 是否按来源单据分开生成计划由配置项决定：
         * 未启用计划结算时，需同时允许分摊生成计划项分录且勾选“按照来源单据生成收款计划”；
         * 启用计划结算时，只需勾选“按照来源单据生成收款计划”。
         * 满足条件时把来源单据编号和来源单据id加入分组维度。
         * */
        if(!isPlanSettle){
            if(allowMaterialSplitPlanEntry&&PlanSplitServiceHelper.isSplitByCoreBill()){
                dimensions.add(detailCoreBillNo);
                dimensions.add(detailCoreBillId);
            }
        }
        else{
            if(PlanSplitServiceHelper.isSplitByCoreBill()){
                dimensions.add(detailCoreBillNo);
                dimensions.add(detailCoreBillId);
            }
        }
        // Grouping must come after the dimension additions, because group keys are built from
        // dimensions and the split looks up the source order id in each group's dimension map.
        Map<String, DetailGroupData> detailGroupDataMap = groupDetailEntryByDimension();
        return splitGroupDataByCondition(detailGroupDataMap);
    }

    private Map<String, DetailGroupData> groupDetailEntryByDimension() {
        logger.info("PlanSplitService.groupDetailEntryByDimension start ");
        Map<String, DetailGroupData> detailGroupDataMap = new LinkedHashMap<>(8);//保证执行后的分组是有序的
        // Uses the same entry source as loadCoreBillConditionInfos, so group entry indexes are
        // positions in this list.
        List<DynamicObject> detailEntries = needGroupDetailEntries == null ? finBill.getDynamicObjectCollection(detailEntryName) : needGroupDetailEntries;
        // This one buffer is reused for every entry and cleared at the end of each iteration.
        List<DimensionValue> dimensionValues = new ArrayList<>(dimensions.size());
        int splitDimensionIndex = 0;
        int detailEntryCount = 0;
        for (DynamicObject detailEntry : detailEntries) {
            for (String dimensionKey : dimensions) {
                Object value = detailEntry.get(dimensionKey);
                dimensionValues.add(new DimensionValue(dimensionKey, value));
            }
            // Key example: dimensions customer and material with reference ids 100 and 200 give
            // "dimensionkeyPreix100200"; a null value appends "null".
            StringBuilder keySb  = new StringBuilder(DIMENSIONKEY_PREIX);
            for (DimensionValue dimensionValue : dimensionValues) {
                Object value = dimensionValue.getDimensionValue();
                // Reference values contribute their id, and any other value is appended in its
                // string form.
                if (value instanceof DynamicObject) {
                    keySb.append(((DynamicObject) value).getLong("id"));
                } else if (value instanceof String) {
                    keySb.append(value);
                } else {
                    keySb.append(value);
                }
            }
            String key = keySb.toString();
            DetailGroupData detailGroupData = detailGroupDataMap.get(key);
            // The first entry with a given key starts a group with the next splitDimensionId, so
            // ids run 0, 1, 2 in first-seen order, and the LinkedHashMap keeps that order for the
            // rows.
            if (detailGroupData == null) {
                DetailGroupData groupData = new DetailGroupData();
                groupData.setSplitDimensionId(splitDimensionIndex);
                List<Integer> detailEntryIndexs = new ArrayList<>(1);
                detailEntryIndexs.add(Integer.valueOf(detailEntryCount));
                groupData.setDetailEntryIndexs(detailEntryIndexs);
                groupData.setDimensionMap(dimensionValues);
                groupData.setPriceTaxTotal(detailEntry.getBigDecimal(detailPriceTaxTotalName));
                groupData.setPriceTaxTotalLocal(detailEntry.getBigDecimal(detailPriceTaxTotalLocalName));
                detailGroupDataMap.put(key, groupData);
                splitDimensionIndex++;
            } else {
                // Later entries with the same key add their index to the group and add their
                // amounts onto its totals.
                detailGroupData.getDetailEntryIndexs().add(detailEntryCount);
                detailGroupData.setPriceTaxTotal(detailGroupData.getPriceTaxTotal().add(detailEntry.getBigDecimal(detailPriceTaxTotalName)));
                detailGroupData.setPriceTaxTotalLocal(detailGroupData.getPriceTaxTotalLocal().add(detailEntry.getBigDecimal(detailPriceTaxTotalLocalName)));
            }
            dimensionValues.clear();
            detailEntryCount++;
        }
        logger.info("PlanSplitService.groupDetailEntryByDimension end");
        return detailGroupDataMap;
    }

    private List<PlanRowData> splitGroupDataByCondition(Map<String, DetailGroupData> detailGroupDataMap){
        logger.info("PlanSplitService.splitGroupDataByCondition start ");
        DynamicObject condition;
        condition = finBill.getDynamicObject(paycondName);
        List<PlanRowData> result = new ArrayList<>(detailGroupDataMap.size());
        // Without a payment condition, every row is due on the basic date, unless the option to
        // load order plan info finds conditions on the source orders.
        if (condition == null) {
            Date basicDate = getBasicDate();
            logger.info("PlanSplitService.splitGroupDataByCondition condition is null ");
            if (PlanSplitServiceHelper.isLoadOrderPlanInfo()) {
                logger.info("PlanSplitService.splitGroupDataByCondition isLoadOrderPlanInfo is true ");
                Map<Long, List<ConditionInfo>> coreBillToConditionInfos = loadCoreBillConditionInfos();
                // Null here means no detail entry refers to a source order of the expected type
                // with a non-zero id.
                if (coreBillToConditionInfos == null || coreBillToConditionInfos.size() == 0) {
                    logger.info("PlanSplitService.splitGroupDataByCondition coreBillToConditionInfos is null or size=0 ");
                    for (Map.Entry<String, DetailGroupData> detailGroupDataEntry : detailGroupDataMap.entrySet()) {
                        PlanRowData planRowData = new PlanRowData(detailGroupDataEntry.getValue(), basicDate);
                        result.add(planRowData);
                    }
                } else {
                    logger.info("PlanSplitService.splitGroupDataByCondition by coreBillToConditionInfos execute split");
                    int precision = getPrecision(finBill);
                    int basePrecision = getBasePrecision(finBill);
                    String quotation = getQuotation();
                    BigDecimal exchange = getExchange();
                    // A zero rate becomes 1 so that getLocalAmt never divides by zero; a null rate
                    // is left as is.
                    if (exchange != null && exchange.compareTo(BigDecimal.ZERO) == 0)
                        exchange = new BigDecimal(1);
                    BigDecimal hundred = new BigDecimal(100);
                    for (Map.Entry<String, DetailGroupData> detailGroupDataEntry : detailGroupDataMap.entrySet()) {
                        DetailGroupData detailGroupData = detailGroupDataEntry.getValue();
                        Object coreBillId = detailGroupData.getDimensionMap().get(detailCoreBillId);
                        // A group whose dimensions hold no source order id, or id 0, gets one row
                        // for the whole group on the basic date.
                        if (coreBillId == null || (Long)coreBillId == 0) {
                            PlanRowData planRowData = new PlanRowData(detailGroupDataEntry.getValue(), basicDate);
                            result.add(planRowData);
                        } else {
                            List<ConditionInfo> conditionInfos = coreBillToConditionInfos.get(coreBillId);
                            // A source order for which the loader returned no conditions also
                            // yields one undivided row.
                            if (conditionInfos == null) {
                                PlanRowData planRowData = new PlanRowData(detailGroupDataEntry.getValue(), basicDate);
                                result.add(planRowData);
                            } else {
                                BigDecimal priceTaxTotal = detailGroupData.getPriceTaxTotal();
                                BigDecimal priceTaxTotalLocal = detailGroupData.getPriceTaxTotalLocal();
                                int count = 0;
                                BigDecimal remainAmount = BigDecimal.ZERO;
                                BigDecimal remainAmountLocal = BigDecimal.ZERO;
                                for (ConditionInfo conditionInfo : conditionInfos) {
                                    count++;
                                    BigDecimal rate = conditionInfo.getRate();
                                    DetailGroupData groupData = new DetailGroupData();
                                    groupData.setDimensionMap(detailGroupData.getDimensionMap());
                                    groupData.setDetailEntryIndexs(detailGroupData.getDetailEntryIndexs());
                                    groupData.setSplitDimensionId(detailGroupData.getSplitDimensionId());
                                    // The last stage takes what is left. For example, a total of
                                    // 100.00 at rates 33.33, 33.33 and 33.34 gives the first two
                                    // stages 33.33 each and the last 100.00 - 66.66 = 33.34. The
                                    // last stage's local amount is likewise the group's local
                                    // total minus the converted earlier stages, not a conversion
                                    // of its own.
                                    if (count == conditionInfos.size()) {
                                        groupData.setPriceTaxTotal(priceTaxTotal.subtract(remainAmount));
                                        groupData.setPriceTaxTotalLocal(priceTaxTotalLocal.subtract(remainAmountLocal));
                                    } else {
                                        // The stage amount is the total times the rate over 100,
                                        // rounded half up to the bill currency precision; for
                                        // example, 1234.56 at rate 30 gives 370.368, which is
                                        // stored as 370.37.
                                        BigDecimal dimensionPriceTaxTotal = priceTaxTotal.multiply(rate).divide(hundred, precision, RoundingMode.HALF_UP);
                                        // The local amount is converted from the stage amount
                                        // after it has been rounded.
                                        BigDecimal dimensionPriceTaxTotalLocal = getLocalAmt(dimensionPriceTaxTotal, quotation, exchange, basePrecision);
                                        remainAmount = remainAmount.add(dimensionPriceTaxTotal);
                                        remainAmountLocal = remainAmountLocal.add(dimensionPriceTaxTotalLocal);
                                        groupData.setPriceTaxTotal(dimensionPriceTaxTotal);
                                        groupData.setPriceTaxTotalLocal(dimensionPriceTaxTotalLocal);
                                    }
                                    Date dueDate = conditionInfo.getDueDate();
                                    // A stage with no due date falls back to the basic date in
                                    // this branch only; the payment condition branch below passes
                                    // the due date on as is.
                                    if (dueDate == null)
                                        dueDate = basicDate;
                                    PlanRowData planRowData = new PlanRowData(groupData, rate, dueDate);
                                    result.add(planRowData);
                                }
                            }
                        }
                    }
                }
            } else {
                logger.info("PlanSplitService.splitGroupDataByCondition isLoadOrderPlanInfo is false ");
                for (Map.Entry<String, DetailGroupData> detailGroupDataEntry : detailGroupDataMap.entrySet()) {
                    PlanRowData planRowData = new PlanRowData(detailGroupDataEntry.getValue(), basicDate);
                    result.add(planRowData);
                }
            }
        } else {
            logger.info("PlanSplitService.splitGroupDataByCondition condition is not null ");
            // Replaces the reference on the bill with the condition record loaded from cache by
            // its id and entity type, and that record is what loadConditionInfo then reads.
            condition = BusinessDataServiceHelper.loadSingleFromCache(condition.getLong("id"), condition.getDynamicObjectType().getName());
            int precision = getPrecision(finBill);
            int basePrecision = getBasePrecision(finBill);
            String quotation = getQuotation();
            BigDecimal exchange = getExchange();
            if (exchange != null && exchange.compareTo(BigDecimal.ZERO) == 0)
                exchange = new BigDecimal(1);
            Date basicDate = getBasicDate();
            // The stage list is built once against the basic date and applied to every group, so
            // each group yields as many rows as there are stages, and none when the list is empty.
            List<ConditionInfo> conditionInfos = ConditionServiceHelper.loadConditionInfo(condition, basicDate);
            BigDecimal hundred = new BigDecimal(100);
            for (Map.Entry<String, DetailGroupData> detailGroupDataEntry : detailGroupDataMap.entrySet()) {
                DetailGroupData detailGroupData = detailGroupDataEntry.getValue();
                BigDecimal priceTaxTotal = detailGroupData.getPriceTaxTotal();
                BigDecimal priceTaxTotalLocal = detailGroupData.getPriceTaxTotalLocal();
                int count = 0;
                BigDecimal remainAmount = BigDecimal.ZERO;
                BigDecimal remainAmountLocal = BigDecimal.ZERO;
                for (ConditionInfo conditionInfo : conditionInfos) {
                    count++;
                    BigDecimal rate = conditionInfo.getRate();
                    DetailGroupData groupData = new DetailGroupData();
                    groupData.setDimensionMap(detailGroupData.getDimensionMap());
                    groupData.setDetailEntryIndexs(detailGroupData.getDetailEntryIndexs());
                    groupData.setSplitDimensionId(detailGroupData.getSplitDimensionId());
                    if (count == conditionInfos.size()) {
                        groupData.setPriceTaxTotal(priceTaxTotal.subtract(remainAmount));
                        groupData.setPriceTaxTotalLocal(priceTaxTotalLocal.subtract(remainAmountLocal));
                    } else {
                        BigDecimal dimensionPriceTaxTotal = priceTaxTotal.multiply(rate).divide(hundred, precision, RoundingMode.HALF_UP);
                        BigDecimal dimensionPriceTaxTotalLocal = getLocalAmt(dimensionPriceTaxTotal, quotation, exchange, basePrecision);
                        remainAmount = remainAmount.add(dimensionPriceTaxTotal);
                        remainAmountLocal = remainAmountLocal.add(dimensionPriceTaxTotalLocal);
                        groupData.setPriceTaxTotal(dimensionPriceTaxTotal);
                        groupData.setPriceTaxTotalLocal(dimensionPriceTaxTotalLocal);
                    }
                    Date dueDate = conditionInfo.getDueDate();
                    PlanRowData planRowData = new PlanRowData(groupData, rate, dueDate);
                    result.add(planRowData);
                }
            }
        }
        logger.info("PlanSplitService.splitGroupDataByCondition end");
        return result;
    }

    /*本地方法：获取日期基准*/
    private Date getBasicDate() {
        // AP bills take "termsdate" first. Otherwise, or when that date is empty,
        // ConditionServiceHelper supplies a date, and the current time is the last fallback, so
        // the result is never null.
        Date basicDate = null;
        if ("ap_finapbill".equals(entityName))
            basicDate = finBill.getDate("termsdate");
        if (basicDate == null)
            basicDate = ConditionServiceHelper.getBasicDate(finBill);
        if (basicDate == null) {
            logger.info("basicDate is null, set Current Date");
            basicDate = new Date();
        }
        return basicDate;
    }

    /*按来源单据（销售订单或采购订单）加载收付款条件信息，key为来源单据id；无来源单据时返回null*/
    private Map<Long, List<ConditionInfo>> loadCoreBillConditionInfos() {
        logger.info("PlanSplitService.loadCoreBillConditionInfos start");
        List<DynamicObject> detailEntries = needGroupDetailEntries == null ? finBill.getDynamicObjectCollection(detailEntryName) : needGroupDetailEntries;
        // Only entries whose source type equals detailCoreBillTypeValue and whose id is non-zero
        // are counted, and the set removes repeated ids.
        Set<Long> coreBillIds = new HashSet<>(8);
        for (DynamicObject detailEntry : detailEntries) {
            String coreBillType = detailEntry.getString(detailCoreBillTypeName);
            if (detailCoreBillTypeValue.equals(coreBillType)) {
                long coreBillId = detailEntry.getLong(detailCoreBillId);
                if (coreBillId == 0)
                    continue;
                coreBillIds.add(coreBillId);
            }
        }
        if (coreBillIds.size() == 0)
            return null;
        ICoreBillLoader coreBillLoader;
        // "sm_salorder" uses the sales order loader, and any other type value uses the purchase
        // order loader.
        if ("sm_salorder".equals(detailCoreBillTypeValue))
            coreBillLoader = new SmSalOrderLoader();
        else
            coreBillLoader = new PmPurOrderLoader();
        Map<Long, List<ConditionInfo>> result = coreBillLoader.load(coreBillIds);
        logger.info("PlanSplitService.loadCoreBillConditionInfos end");
        return result;
    }

    /*返回单据币别的金额精度，默认2*/
    private int getPrecision(DynamicObject finBill) {
        int precision = 2;
        DynamicObject currency = finBill.getDynamicObject("currency");
        if (!ObjectUtils.isEmpty(currency))
            precision = currency.getInt("amtprecision");
        return precision;
    }

    /*返回本位币的金额精度，默认2*/
    private int getBasePrecision(DynamicObject finBill) {
        int basePrecision = 2;
        DynamicObject basecurrency = finBill.getDynamicObject("basecurrency");
        if (!ObjectUtils.isEmpty(basecurrency))
            basePrecision = basecurrency.getInt("amtprecision");
        return basePrecision;
    }

    /*返回单据的汇率换算方式*/
    private String getQuotation() {
        return finBill.getString("quotation");
    }

    /*返回单据汇率*/
    private BigDecimal getExchange() {
        return finBill.getBigDecimal("exchangerate");
    }

    /*换算方式为"1"时原币除以汇率，否则原币乘以汇率，得到本位币金额*/
    private BigDecimal getLocalAmt(BigDecimal amount, String quotation, BigDecimal exchange, int precision){
        // Example with a rate of 7 and precision 2: quotation "1" gives 100 / 7 = 14.2857, rounded
        // to 14.29; any other quotation gives 100 × 7 = 700.00.
        if("1".equals(quotation))
            return amount.divide(exchange, precision, RoundingMode.HALF_UP);
        else
            return amount.multiply(exchange).setScale(precision, RoundingMode.HALF_UP);
    }

}
