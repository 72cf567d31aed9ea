/*
 * After a conversion, fills in the generated receivable finance bills: fields, detail amounts,
 * header totals, payment plan and due date. afterConvert collects the target bills and calls
 * prepareData once. prepareData loads per-organization init info, each organization's tax mode,
 * business partner ids and candidate split schemes. It then makes two passes over the bills that
 * have an org: the first sets header values and recalculates detail entries, and the second sums
 * entries into header totals and builds plan entries. When the rule is push-and-save, detail
 * entries are cached per bill id between the passes, so header totals and plan splitting work on
 * the accumulated entries.
 */
package kd.bos.ext.fi.plugin.ArApConvert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.ArPlanSplitAndBuilder;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.PlanSplitSchemeServiceHelper;
import kd.bos.ext.fi.plugin.ArApConvert.helper.BOTPHelper;
import kd.bos.ext.fi.util.QueryUtil;
import kd.bos.ext.fi.util.price.IPriceCalculate;
import kd.bos.ext.fi.util.price.PriceLocalCalculator;
import kd.bos.ext.fi.util.price.PriceTaxTotalCalculator;
import kd.bos.ext.fi.util.price.PriceTotalCalculator;
import kd.bos.ext.fi.util.price.TaxUnitPriceCalculator;
import kd.bos.ext.fi.util.price.UnitPriceCalculator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Conversion plugin whose state is filled by prepareData and then read by the per-bill steps of
 * one afterConvert call.
 */
public class BillToFinArConvertPlugin extends AbstractConvertPlugIn{
    private static final Log logger = LogFactory.getLog(BillToFinArConvertPlugin.class);
    /**
     * Organization id to its init info. It is assigned in prepareData rather than the constructor,
     * so it is null until afterConvert has run prepareData.
     */
    private Map<Long, DynamicObject> orgInitMap;
    /**
     * Organization id to whether that organization works in tax mode. Filled only for non-zero org
     * ids seen in prepareData; setDetailEntryValue unboxes the lookup, so an org missing here
     * would fail.
     */
    private Map<Long, Boolean> orgIsTaxMap;
    /**
     * Partner ids collected for every contact type on the bills; setHeadValue marks a bill as
     * relationpay when its asstact id is in this list.
     */
    private List<Object> bizPartnerIds;
    /**
     * Split schemes preloaded once for the receivable finance bill type, so each bill is matched
     * against this array instead of querying again.
     */
    private DynamicObject[] needMatchSplitSchemes;
    private QueryUtil queryUtil;
    /**
     * Bill id to the detail entries accumulated for push-and-save. setDetailEntryValue fills it;
     * setHeadAmtValue and calculatePlanEntryByPushAndSave read it.
     */
    private Map<Long, List<DynamicObject>> detailEntriesCache;

    public BillToFinArConvertPlugin(){
        orgIsTaxMap = new HashMap<>(1);
        bizPartnerIds = new ArrayList<>(8);
        queryUtil = new QueryUtil();
        detailEntriesCache = new HashMap<>(1);
    }

    @Override
    public void initVariable(InitVariableEventArgs e) {
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        logger.info("BillToFinArConvertPlugin.afterConvert start");
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // Only data entities of the target main type are processed; the array is copied into a
        // list so bills without an org can be removed later.
        ExtendedDataEntity[] extendEntites = entitySet.FindByEntityKey(this.getTgtMainType().getExtendName());
        List<DynamicObject> entities = new ArrayList<>(extendEntites.length);
        for (ExtendedDataEntity extendEntity : extendEntites) {
            entities.add(extendEntity.getDataEntity());
        }
        // prepareData runs before bills without an org are removed, so those bills still add their
        // contact ids to the partner lookup.
        prepareData(entities);
        // Later steps read org.id and the init map for the org, so bills with an empty org are
        // dropped and never filled in.
        entities.removeIf(bill -> ObjectUtils.isEmpty(bill.getDynamicObject("org")));
        for(DynamicObject finArBill : entities){
            DynamicObject org = finArBill.getDynamicObject("org");
            //检查组织是否初始化
            InitServiceHelper.checkOrgInit(org, orgInitMap,true);
            //1.给表头赋值：会计期，日期，本位币，汇率，是否暂估，是否往来收付
            setHeadValue(finArBill);
            //2.给明细赋值
            setDetailEntryValue(finArBill);
        }

        // This second pass runs only after every bill's detail entries are calculated and cached.
        // For push-and-save, that lets header totals and the plan see all entries gathered for the
        // same bill id.
        for(DynamicObject finArBill : entities){
            //3.设置头表金额字段
            setHeadAmtValue(finArBill);
            //4.根据收付款计划方案匹配规则设置收付款计划表字段
            setPlanEntryValue(finArBill);
        }

        //重新校准日期
        BookDateHelper.setBookDate(entities.toArray(new DynamicObject[0]),true);

        logger.info("BillToFinArConvertPlugin.afterConvert end");
    }

    /**
     * 准备数据
     */
    private void prepareData(List<DynamicObject> entities){
        logger.info("BillToFinArConvertPlugin.prepareData start");
        // Org ids are gathered into a set, so init info and tax mode are looked up once per
        // organization. Id 0 is skipped.
        Set<Long> orgIds = new HashSet<>(1);
        Map<String,List<Object>> asstactTypeToAsstactIdMap = new HashMap<>(8);
        for(DynamicObject entity : entities){

            // Contact ids are grouped by contact type, so partner ids are fetched once per type
            // instead of once per bill.
            List<Object> asstactIds = asstactTypeToAsstactIdMap.computeIfAbsent(entity.getString("asstacttype"), c -> new ArrayList<>(8));
            asstactIds.add(entity.getLong("asstact.id"));
            long orgId = entity.getLong("org.id");
            if(orgId!=0){
                orgIds.add(orgId);
            }
        }
        //加载组织初始化信息
        orgInitMap = InitServiceHelper.loadInitInfos(orgIds, true);
        for(Long orgId : orgIds){
            //判断组织是否为含税模式
            orgIsTaxMap.put(orgId,TaxCodeConvertHelper.isNeedTax(orgId,true));
        }

        for(Map.Entry<String,List<Object>> mapEntry : asstactTypeToAsstactIdMap.entrySet()){
            //往来类型，获取往来单位id list
            bizPartnerIds.addAll(ArApConvertHelper.getBizPartnerIds(mapEntry.getKey(),mapEntry.getValue()));
        }

        //预加载收付款计划方案类型为应收类型的基础数据
        needMatchSplitSchemes = PlanSplitSchemeServiceHelper.getMatchSchemes("ar_finarbill");

        logger.info("BillToFinArConvertPlugin.prepareData end");
    }


    /**
     * 设置表头字段
     * @param finArBill
     */
    private void setHeadValue(DynamicObject finArBill){
        logger.info("BillToFinArConvertPlugin.setHeadValue start");

        DynamicObject org = finArBill.getDynamicObject("org");
        //组织视图的会计期和日期
        InitServiceHelper.setBizDate(finArBill,orgInitMap.get(org.getLong("id")),this.getRule());

        //检查引入是否设置汇率
        boolean isSettingForExchange = BOTPHelper.ruleIsSetting(getRule(),true,"exchangerate");
        //汇率、本位币、是否暂估
        InitServiceHelper.setInitValue(finArBill,orgInitMap.get(org.getLong("id")),isSettingForExchange);

        // Result of the next two checks: recorg is kept only if it has fisbankroll set. Otherwise
        // it is replaced by the org, and cleared to null if the org lacks fisbankroll as well.
        DynamicObject recorg = finArBill.getDynamicObject("recorg");
        if(ObjectUtils.isEmpty(recorg) || !recorg.getBoolean("fisbankroll")){
            finArBill.set("recorg",org);
            recorg = org;
        }

        // Here recorg is either the original fisbankroll org or the bill's org. Only the second
        // can fail this test.
        if(!ObjectUtils.isEmpty(recorg) && !recorg.getBoolean("fisbankroll")){
            finArBill.set("recorg",null);
        }

        //是否往来收付
        finArBill.set("relationpay",bizPartnerIds.contains(finArBill.getLong("asstact.id")));
        logger.info("BillToFinArConvertPlugin.setHeadValue end");
    }


    /**
     * 设置明细字段
     * @param finArBill
     */
    private void setDetailEntryValue(DynamicObject finArBill){
        logger.info("BillToFinArConvertPlugin.setDetailEntryValue start");
        //判断是否是含税：根据组织
        boolean needTax = orgIsTaxMap.get(finArBill.getLong("org.id"));


        //计算明细
        this.calculateDetailEntry(finArBill);
        // In tax mode the tax group is set on the entries after the first calculation. The entries
        // are then calculated again, so amounts and taxes reflect the new tax rates.
        if(needTax){
            logger.info("BillToFinArConvertPlugin.setDetailEntryValue needTax");
            //设置税组的值
            TaxCodeConvertHelper.setDetailEntryTax(finArBill);

            //计算明细
            this.calculateDetailEntry(finArBill);
        }

        //引入并保存需要缓存明细信息用于后面的收付款计划
        if (isPushAndSave(finArBill)){
            List<DynamicObject> detailEntries = detailEntriesCache.get(finArBill.getLong("id"));
            if(detailEntries==null){
                List<DynamicObject> finArDetailEntries = new ArrayList<>(8);
                finArDetailEntries.addAll(finArBill.getDynamicObjectCollection("entry"));
                detailEntriesCache.put(finArBill.getLong("id"),finArDetailEntries);
            }else {
                detailEntries.addAll(finArBill.getDynamicObjectCollection("entry"));
            }
        }

        logger.info("BillToFinArConvertPlugin.setDetailEntryValue end");
    }


    /**
     * 设置头部金额字段
     * @param finArBill
     */
    private void setHeadAmtValue(DynamicObject finArBill){
        logger.info("BillToFinArConvertPlugin.setHeadAmtValue start");
        // Running totals for the header, all starting at zero and summed over the chosen detail
        // entries.
        BigDecimal priceTaxTotal = BigDecimal.ZERO,priceTaxTotalBase = BigDecimal.ZERO,amount = BigDecimal.ZERO,amountBase = BigDecimal.ZERO,
                tax = BigDecimal.ZERO;
        BigDecimal taxLocAmt = BigDecimal.ZERO;
        BigDecimal adjustamt= BigDecimal.ZERO;
        BigDecimal adjustamtlocal= BigDecimal.ZERO;

        List<DynamicObject> detailEntries;
        // For push-and-save the cached, accumulated entries are summed instead of the bill's own
        // entry collection. This relies on setDetailEntryValue having cached this bill id.
        if(isPushAndSave(finArBill)){
            detailEntries = detailEntriesCache.get(finArBill.getLong("id"));
        }else {
            detailEntries = finArBill.getDynamicObjectCollection("entry");
        }

        // Example: two entries with e_recamount 113 and 226 give a header recamount of 339. The
        // local, tax and adjustment totals are summed the same way.
        for(DynamicObject detailEntry : detailEntries){
            priceTaxTotal = priceTaxTotal.add(detailEntry.getBigDecimal("e_recamount"));
            priceTaxTotalBase = priceTaxTotalBase.add(detailEntry.getBigDecimal("e_reclocalamt"));
            amount = amount.add(detailEntry.getBigDecimal("e_amount"));
            amountBase = amountBase.add(detailEntry.getBigDecimal("e_localamt"));
            tax = tax.add(detailEntry.getBigDecimal("e_tax"));
            taxLocAmt = taxLocAmt.add(detailEntry.getBigDecimal("e_taxlocalamt"));
            adjustamt = adjustamt.add(detailEntry.getBigDecimal("e_adjustamount"));
            adjustamtlocal = adjustamtlocal.add(detailEntry.getBigDecimal("e_adjustlocalamt"));
        }

        finArBill.set("recamount",priceTaxTotal);
        finArBill.set("reclocalamt",priceTaxTotalBase);
        finArBill.set("amount",amount);
        finArBill.set("localamt",amountBase);
        finArBill.set("tax",tax);
        finArBill.set("taxlocamt",taxLocAmt);
        // Open amounts start equal to the totals. The unverified amount uses the amount excluding
        // tax; the unsettled and uninvoiced amounts use the tax-inclusive total.
        finArBill.set("unverifyamount",amount);

        //未结算金额
        finArBill.set("unsettleamount",priceTaxTotal);
        finArBill.set("unsettlelocalamt",priceTaxTotalBase);
        finArBill.set("adjustamount",adjustamt);
        finArBill.set("adjustlocalamt",adjustamtlocal);
        finArBill.set("uninvoicedamt",priceTaxTotal);
        finArBill.set("uninvoicedlocalamt",priceTaxTotalBase);

        logger.info("BillToFinArConvertPlugin.setHeadAmtValue end");
    }


    /**
     *  设置收付款计划字段
     *  分录删除并重新生成
     *  如果是引入并保存的那么需要累加到该明细中
     * @param finArBill
     */
    private void setPlanEntryValue(DynamicObject finArBill){
        logger.info("BillToFinArConvertPlugin.setPlanEntryValue start");
        //匹配收付款计划
        DynamicObject matchSplitScheme = PlanSplitSchemeServiceHelper.matchSingleScheme(finArBill, needMatchSplitSchemes);
        finArBill.set("splitscheme",matchSplitScheme);


        if(isPushAndSave(finArBill)) {
            //拆分并构建收款计划
            calculatePlanEntryByPushAndSave(finArBill, matchSplitScheme);
        }else {
            //拆分并构建收款计划
            ArPlanSplitAndBuilder.splitAndBuild(finArBill, matchSplitScheme);
        }
        //计算收款计划，最大到期日设置到头
        this.setHeadDueDate(finArBill);
        logger.info("BillToFinArConvertPlugin.setPlanEntryValue end");
    }

    /**
     * For push-and-save, builds the plan from the cached entries. The bill as stored is updated
     * with per-entry split dimension ids and an empty plan, then saved.
     */
    private void calculatePlanEntryByPushAndSave(DynamicObject finArBill,DynamicObject matchSplitScheme){
        // Only the split dimension id and plan ids are loaded, since those are the only stored
        // fields this method changes.
        DynamicObject[] dbFinArBills = BusinessDataServiceHelper.load("ar_finarbill", "e_splitdimensionid,planentity.id", new QFilter[]{new QFilter("id", "=", finArBill.getLong("id"))});
        // If no bill with this id is stored yet, the plan is split from the bill's own entries as
        // in the plain case.
        if(dbFinArBills==null || dbFinArBills.length == 0) {
            ArPlanSplitAndBuilder.splitAndBuild(finArBill, matchSplitScheme);
        }else {
            DynamicObject dbFinArBill = dbFinArBills[0];
            //引入并保存

            List<DynamicObject> detailEntries = detailEntriesCache.get(finArBill.getLong("id"));
            // The returned map is keyed by entry position. Stored entries take keys 0 to dbSize-1,
            // and the current bill's entries follow them.
            Map<Integer, Integer> detailEntryIndexToSplitDimensionId = ArPlanSplitAndBuilder.splitAndBuildByPushAndSave(finArBill, detailEntries, matchSplitScheme);

            //设置分录的拆分编码
            DynamicObjectCollection dbDetailEntries = dbFinArBill.getDynamicObjectCollection("entry");
            DynamicObjectCollection curDetailEntries = finArBill.getDynamicObjectCollection("entry");
            int dbDetailEntrySize = dbDetailEntries.size();

            // Example: with 2 stored entries and 3 current ones, stored entries get keys 0 and 1
            // and current entries get keys 2, 3 and 4. A key absent from the map sets null.
            for(int i=0;i<dbDetailEntrySize;i++){
                DynamicObject dbDetailEntry = dbDetailEntries.get(i);
                dbDetailEntry.set("e_splitdimensionid",detailEntryIndexToSplitDimensionId.get(i));
            }

            int curDetailEntrySize = curDetailEntries.size();
            for(int i=0;i<curDetailEntrySize;i++){
                DynamicObject curDetailEntry = curDetailEntries.get(i);
                curDetailEntry.set("e_splitdimensionid",detailEntryIndexToSplitDimensionId.get(i+dbDetailEntrySize));
            }

            //清空单据计划
            DynamicObjectCollection dbPlanEntries = dbFinArBill.getDynamicObjectCollection("planentity");
            // The stored plan entries are emptied before saving, leaving the newly built plan
            // entries on the in-memory bill.
            dbPlanEntries.clear();
            //保存
            SaveServiceHelper.save(new DynamicObject[]{dbFinArBill});
        }
    }

    /**
     * 对收款计划进行汇总，设置到头部；如果不存在那么设置日期
     * @param finArBill
     */
    private void setHeadDueDate(DynamicObject finArBill){
        // Starts from the header due date, so the result can only move later, never earlier than
        // an existing header date.
        Date planMaxDuedate = finArBill.getDate("duedate");
        DynamicObjectCollection planEntries = finArBill.getDynamicObjectCollection("planentity");
        for (DynamicObject planEntry : planEntries) {
            Date planEntryDueDate = planEntry.getDate("planduedate");
            // If no date is known yet, this entry's date is adopted even when it is null. The next
            // entry then gets the same treatment.
            if(planMaxDuedate==null){
                planMaxDuedate = planEntryDueDate;
                continue;
            }
            if(planEntryDueDate!=null){
                // Example: header due date on day 10, plan dates on day 5 and day 20 give day 20.
                planMaxDuedate = planEntryDueDate.after(planMaxDuedate)?planEntryDueDate:planMaxDuedate;
            }
        }

        finArBill.set("duedate", planMaxDuedate);
    }

    /**
     * Push-and-save mode is decided by BOTPHelper from the conversion rule and the bill. The
     * per-bill steps call it again each time instead of storing the answer.
     */
    private boolean isPushAndSave(DynamicObject finArBill){
        return BOTPHelper.isPushAndSave(this.getRule(),finArBill);
    }

    /**
     * 计算明细分录的数量、单价和金额字段
     * @param finArBill
     */
    private void calculateDetailEntry(DynamicObject finArBill){

        // Recalculates each detail entry's quantities, prices, amounts and open balances. It reads
        // header flags and precisions once and applies one calculator per entry.
        final boolean isbasedonamt = finArBill.getBoolean("payproperty.isbasedonamt");
        final DynamicObject bascur = finArBill.getDynamicObject("basecurrency");
        final int baseprecision = bascur.getInt("amtprecision");
        final int precision = finArBill.getInt("currency.amtprecision");

        boolean includeTax = finArBill.getBoolean("isincludetax");
        //根据总价进行录入
        boolean ispricetotal = finArBill.getBoolean("ispricetotal");
        //汇率方式
        String quotation = finArBill.getString("quotation");

        BigDecimal exchangeRate = finArBill.getBigDecimal("exchangerate");
        // With a zero rate the quotation is forced to "0". As a result the adjustment local amount
        // below is computed by multiplying, not by dividing by zero.
        if(exchangeRate.compareTo(BigDecimal.ZERO)==0){
            quotation = "0";
        }

        String srcMainTypeName = this.getSrcMainType().getExtendName();
        // Only bills converted from ar_busbill get the discount mode rewrite below.
        boolean srcBillIsBusAr = "ar_busbill".equals(srcMainTypeName);

        DynamicObjectCollection detailEntries = finArBill.getDynamicObjectCollection("entry");

        for (DynamicObject detailEntry : detailEntries) {
            boolean isPresent = detailEntry.getBoolean("e_ispresent");
            BigDecimal price = detailEntry.getBigDecimal("e_unitprice");
            BigDecimal priceTax = detailEntry.getBigDecimal("e_taxunitprice");
            
            // Gift entries are skipped for price calculation: when the payment property is
            // amount-based, or when entry is by total price and a unit price or tax unit price is
            // non-zero. Only unit conversion and open quantities are filled for them.
            if((isbasedonamt && isPresent) || (ispricetotal && isPresent && (BigDecimal.ZERO.compareTo(price)!=0 || BigDecimal.ZERO.compareTo(priceTax)!=0))) {

                BigDecimal quantity = detailEntry.getBigDecimal("e_quantity");
                if(quantity == null){
                    quantity = BigDecimal.ZERO;
                }
                BigDecimal covertRate = detailEntry.getBigDecimal("e_unitcoefficient");
                // A null or zero coefficient counts as missing. It is then derived from the
                // material's units, or set to 1 when there is no material.
                boolean covertRateIsEmpty = covertRate==null || covertRate.compareTo(BigDecimal.ZERO)==0;

                DynamicObject material = detailEntry.getDynamicObject("e_material");
                DynamicObject measureUnit = detailEntry.getDynamicObject("e_measureunit");
                DynamicObject baseUnit = detailEntry.getDynamicObject("e_baseunit");
                //如果物料不为空，则计算转换率
                if (!ObjectUtils.isEmpty(material)) {
                    // A missing base unit is taken from the material and stored, so the conversion
                    // query and base quantity have a unit.
                    if (ObjectUtils.isEmpty(baseUnit)) {
                        baseUnit = material.getDynamicObject("baseunit");
                        detailEntry.set("e_baseunit", baseUnit);
                    }

                    // Without a measure unit the base unit is used, so the rate is queried from
                    // the base unit to itself.
                    if (measureUnit == null) {
                        measureUnit = baseUnit;
                    }

                    if (covertRateIsEmpty) {
                        covertRate = queryUtil.getConvertRate(material.getLong("id"), measureUnit.getLong("id"), baseUnit.getLong("id"));
                    }

                } else {
                    if (covertRateIsEmpty) {
                        covertRate = BigDecimal.ONE;
                    }
                }

                // The coefficient is written back only when it was missing, so a value from the
                // source bill is kept.
                if(covertRateIsEmpty) {
                    detailEntry.set("e_unitcoefficient", covertRate);
                }

                BigDecimal e_baseunitqty = detailEntry.getBigDecimal("e_baseunitqty");
                // A non-zero base quantity from the source is kept. Only a missing or zero one is
                // derived from quantity, coefficient and base unit.
                if(e_baseunitqty == null || e_baseunitqty.compareTo(BigDecimal.ZERO)==0){
                    e_baseunitqty = InitConvertHelper.getBaseunitqty(quantity, covertRate, baseUnit);
                    detailEntry.set("e_baseunitqty",e_baseunitqty);
                }

                detailEntry.set("e_unconfirmqty",quantity);
                detailEntry.set("e_unconfirmbaseqty",e_baseunitqty);
                detailEntry.set("e_unverifyqty",quantity);
                detailEntry.set("e_uninvoicedqty",quantity);

                BigDecimal e_unverifybaseqty = detailEntry.getBigDecimal("e_unverifybaseqty");
                // A non-zero unverified base quantity is kept. Otherwise it is derived from the
                // unverified quantity set just above.
                if(e_unverifybaseqty!=null && (e_unverifybaseqty.compareTo(BigDecimal.ZERO)!=0)){
                    continue;
                }
                detailEntry.set("e_unverifybaseqty", InitConvertHelper.getBaseunitqty(detailEntry.getBigDecimal("e_unverifyqty"), covertRate, baseUnit));
                continue;
            }


            BigDecimal qty = detailEntry.getBigDecimal("e_quantity");
            BigDecimal taxRate = detailEntry.getBigDecimal("e_taxrate");
            String discountMode = detailEntry.getString("e_discountmode");
            BigDecimal discountRate = detailEntry.getBigDecimal("e_discountrate");
            IPriceCalculate calculator;
            BigDecimal eAdjustamount = detailEntry.getBigDecimal("e_adjustamount");

            // An amount-based bill from ar_busbill is calculated from its totals: the
            // tax-inclusive total when tax is included, otherwise the amount.
            if(isbasedonamt && srcBillIsBusAr){
                // A per-unit discount is turned into a percent of the tax unit price when that
                // price is non-zero. Example with tax included: discount 5 on tax unit price 100
                // gives 5.0000.
                if("PERUNIT".equals(discountMode) && BigDecimal.ZERO.compareTo(detailEntry.getBigDecimal("e_taxunitprice"))!=0){
                    discountMode = "PERCENT";
                    detailEntry.set("e_discountmode",discountMode);
                    if(includeTax){
                        discountRate = discountRate.multiply(new BigDecimal(100)).divide(detailEntry.getBigDecimal("e_taxunitprice"),4,RoundingMode.HALF_UP);
                    }else {
                        discountRate = detailEntry.getBigDecimal("e_discountamount").multiply(new BigDecimal(100)).divide(detailEntry.getBigDecimal("e_taxunitprice"),4,RoundingMode.HALF_UP);
                    }

                    // A negative result is negated, so the stored percent is never below zero.
                    if(BigDecimal.ZERO.compareTo(discountRate)>0){
                        discountRate = discountRate.negate();
                    }

                    detailEntry.set("e_discountrate", discountRate);
                }

                if(includeTax){
                    // For a TOTAL discount mode with a non-zero rate, the discount amount is the
                    // rate times the quantity. Example: rate 2 and quantity 10 give 20.00 at
                    // precision 2.
                    if("TOTAL".equals(discountMode) && discountRate.compareTo(BigDecimal.ZERO)!=0){
                        detailEntry.set("e_discountamount",discountRate.multiply(qty).setScale(precision,RoundingMode.HALF_UP));
                    }
                    BigDecimal discountAmt = detailEntry.getBigDecimal("e_discountamount");
                    // 根据价税合计和折扣额计算
                    BigDecimal e_pricetaxtotal = detailEntry.getBigDecimal("e_recamount");
                    calculator = new PriceTaxTotalCalculator(qty, e_pricetaxtotal, taxRate, discountMode, discountRate, precision,eAdjustamount,includeTax,discountAmt);
                }else {
                    // Without tax included, the total discount is grossed up by the tax rate.
                    // Example: rate 2, quantity 10 and tax rate 13 give 2 × 10 × 1.13 = 22.60.
                    if("TOTAL".equals(discountMode) && discountRate.compareTo(BigDecimal.ZERO)!=0){
                        detailEntry.set("e_discountamount",discountRate.multiply(qty).multiply(BigDecimal.ONE.add(taxRate.divide(BigDecimal.valueOf(100L)))).setScale(precision, RoundingMode.HALF_UP));
                    }

                    BigDecimal discountAmt = detailEntry.getBigDecimal("e_discountamount");
                    BigDecimal e_amount = detailEntry.getBigDecimal("e_amount");
                    calculator = new PriceTotalCalculator(qty, e_amount, taxRate, discountMode, discountRate, precision,eAdjustamount,discountAmt);
                }
            }else {
                // Other bills pick a calculator by two flags: tax included and price-total entry.
                // The four choices work from the tax-inclusive total, the tax unit price, the
                // amount, or the unit price.
                if (includeTax) {

                    if("TOTAL".equals(discountMode) && discountRate.compareTo(BigDecimal.ZERO)!=0){
                        detailEntry.set("e_discountamount",discountRate.multiply(qty).setScale(precision, RoundingMode.HALF_UP));
                    }
                    BigDecimal discountAmt = detailEntry.getBigDecimal("e_discountamount");
                    if (ispricetotal) {
                        BigDecimal e_pricetaxtotal = detailEntry.getBigDecimal("e_recamount");
                        calculator = new PriceTaxTotalCalculator(qty, e_pricetaxtotal, taxRate, discountMode, discountRate, precision,eAdjustamount,discountAmt);
                    } else {
                        BigDecimal taxUnitPrice = detailEntry.getBigDecimal("e_taxunitprice");
                        calculator = new TaxUnitPriceCalculator(qty, taxUnitPrice, taxRate, discountMode, discountRate, precision,eAdjustamount,discountAmt);
                    }
                } else {
                    if("TOTAL".equals(discountMode) && discountRate.compareTo(BigDecimal.ZERO)!=0){
                        detailEntry.set("e_discountamount",discountRate.multiply(qty).multiply(BigDecimal.ONE.add(taxRate.divide(BigDecimal.valueOf(100L)))).setScale(precision,RoundingMode.HALF_UP));
                    }

                    BigDecimal discountAmt = detailEntry.getBigDecimal("e_discountamount");
                    if (ispricetotal) {
                        BigDecimal entryAmount = detailEntry.getBigDecimal("e_amount");
                        calculator = new PriceTotalCalculator(qty, entryAmount, taxRate, discountMode, discountRate, precision,eAdjustamount,discountAmt);
                    } else {
                        BigDecimal unitPrice = detailEntry.getBigDecimal("e_unitprice");
                        calculator = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate, precision,eAdjustamount,discountAmt);
                    }
                }
            }

            // The local calculator wraps the chosen calculator with the exchange rate, base
            // currency precision and quotation. Results are read after calculate().
            PriceLocalCalculator localCalculator = new PriceLocalCalculator(calculator, exchangeRate, baseprecision, quotation);
            localCalculator.calculate();


            // Unit conversion is repeated here for calculated entries in the same way as for the
            // gift entries above.
            BigDecimal quantity = detailEntry.getBigDecimal("e_quantity");
            if(quantity == null){
                quantity = BigDecimal.ZERO;
            }
            BigDecimal covertRate = detailEntry.getBigDecimal("e_unitcoefficient");
            boolean covertRateIsEmpty = covertRate==null || covertRate.compareTo(BigDecimal.ZERO)==0;

            DynamicObject material = detailEntry.getDynamicObject("e_material");
            DynamicObject measureUnit = detailEntry.getDynamicObject("e_measureunit");
            DynamicObject baseUnit = detailEntry.getDynamicObject("e_baseunit");
            //如果物料不为空，则计算转换率
            if (!ObjectUtils.isEmpty(material)) {
                if (ObjectUtils.isEmpty(baseUnit)) {
                    baseUnit = material.getDynamicObject("baseunit");
                    detailEntry.set("e_baseunit", baseUnit);
                }

                if (measureUnit == null) {
                    measureUnit = baseUnit;
                }

                if (covertRateIsEmpty) {
                    covertRate = queryUtil.getConvertRate(material.getLong("id"), measureUnit.getLong("id"), baseUnit.getLong("id"));
                }

            } else {
                if (covertRateIsEmpty) {
                    covertRate = BigDecimal.ONE;
                }
            }

            if(covertRateIsEmpty) {
                detailEntry.set("e_unitcoefficient", covertRate);
            }

            BigDecimal e_baseunitqty = detailEntry.getBigDecimal("e_baseunitqty");
            if(e_baseunitqty == null || e_baseunitqty.compareTo(BigDecimal.ZERO)==0){
                e_baseunitqty = InitConvertHelper.getBaseunitqty(quantity, covertRate, baseUnit);
                detailEntry.set("e_baseunitqty",e_baseunitqty);
            }

            // Calculated results are written back. Open amounts start at their full values:
            // unverified equals the amount, and unlocked, unsettled and uninvoiced equal the
            // tax-inclusive total.
            BigDecimal e_recAmount = localCalculator.getPricetaxtotal();
            BigDecimal e_reclocalamt = localCalculator.getPricetaxtotallocal();
            BigDecimal e_amount = localCalculator.getAmount();



            detailEntry.set("e_taxunitprice",localCalculator.getTaxunitprice());
            detailEntry.set("e_actunitprice",localCalculator.getActunitprice());
            detailEntry.set("e_acttaxunitprice",localCalculator.getActtaxunitprice());
            detailEntry.set("e_amount", e_amount);
            detailEntry.set("e_localamt", localCalculator.getAmountlocal());
            detailEntry.set("e_tax",localCalculator.getTax());
            detailEntry.set("e_taxlocalamt",localCalculator.getTaxlocal());
            detailEntry.set("e_discountamount",localCalculator.getDiscountamount());
            detailEntry.set("e_recamount",e_recAmount);
            detailEntry.set("e_reclocalamt",e_reclocalamt);
            detailEntry.set("e_unverifyamt",e_amount);
            detailEntry.set("e_unlockamt",e_recAmount);
            detailEntry.set("e_unsettleamt", e_recAmount);
            detailEntry.set("e_unsettlelocalamt",e_reclocalamt);
            detailEntry.set("e_unitprice",localCalculator.getUnitprice());
            detailEntry.set("e_unconfirmamt", e_amount);
            detailEntry.set("e_unconfirmqty", quantity);
            detailEntry.set("e_unconfirmbaseqty",e_baseunitqty);
            detailEntry.set("e_discountlocalamt",localCalculator.getDiscountamountlocal());
            detailEntry.set("e_unverifyqty", quantity);
            detailEntry.set("e_uninvoicedamt", e_recAmount);
            detailEntry.set("e_uninvoicedlocalamt", e_reclocalamt);
            detailEntry.set("e_uninvoicedqty",quantity);
            detailEntry.set("e_adjustamount",localCalculator.getAdjustamt());
            BigDecimal adjustAmt = localCalculator.getAdjustamt();
            // Quotation "1" divides by the rate and other quotations multiply. Example: adjustment
            // 100 at rate 6.5 with precision 2 gives 15.38 with quotation "1", otherwise 650.00.
            BigDecimal adjustLocalAmt = "1".equals(quotation) ? adjustAmt.divide(exchangeRate, baseprecision, RoundingMode.HALF_UP)
                    : adjustAmt.multiply(exchangeRate).setScale(baseprecision, RoundingMode.HALF_UP);
            detailEntry.set("e_adjustlocalamt",adjustLocalAmt);

            BigDecimal e_unverifybaseqty = detailEntry.getBigDecimal("e_unverifybaseqty");
            // As in the gift branch, a non-zero unverified base quantity is kept and only an empty
            // one is derived.
            if(e_unverifybaseqty!=null && (e_unverifybaseqty.compareTo(BigDecimal.ZERO)!=0)){
                continue;
            }
            detailEntry.set("e_unverifybaseqty", InitConvertHelper.getBaseunitqty(detailEntry.getBigDecimal("e_unverifyqty"), covertRate, baseUnit));
        }


    }


}
