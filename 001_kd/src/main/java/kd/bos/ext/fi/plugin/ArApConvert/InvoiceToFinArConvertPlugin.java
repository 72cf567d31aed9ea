/*
 * Fills in receivable bills produced by a conversion from invoices. After the platform builds the
 * target bills, afterConvert loads shared lookups once, then derives header, detail-entry,
 * header-total and payment-plan values for each bill. prepareData stores org init info,
 * trading-partner ids and candidate split schemes in fields that the later per-bill steps read.
 * Work runs in two passes so that, in push-and-save mode, the detail entries of every converted
 * bill sharing an id are collected in detailEntriesCache before totals and plan entries are
 * computed from them.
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class InvoiceToFinArConvertPlugin extends AbstractConvertPlugIn {

    private static final Log logger = LogFactory.getLog(InvoiceToFinArConvertPlugin.class);

    /**
     * Init info keyed by org id, filled by prepareData; setHeadValue looks up each bill's org
     * here, so prepareData must run before any per-bill step.
     */
    private Map<Long, DynamicObject> orgInitMap;

    /**
     * Split schemes loaded once for the receivable bill type and matched per bill in
     * setPlanEntryValue.
     */
    private DynamicObject[] needMatchSplitSchemes;
    private final QueryUtil queryUtil = new QueryUtil();
    /**
     * Ids gathered from every bill's counterparty in prepareData; a bill's relationpay flag is
     * true when its asstact id is in this list. The list is only added to, never cleared.
     */
    private final List<Object> bizPartnerIds = new ArrayList<>(8);
    /**
     * Detail entries keyed by bill id, used only in push-and-save mode. When two converted bills
     * carry the same id, the second bill's entries are appended to the first bill's list, so
     * totals and plan splitting see them all.
     */
    private final Map<Long, List<DynamicObject>> detailEntriesCache = new HashMap<>(1);

    public InvoiceToFinArConvertPlugin() {
    }

    public void initVariable(InitVariableEventArgs e) {
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        logger.info("InvoiceToFinArConvertPlugin.afterConvert start");
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // Only data entities of the target main type are processed; they are copied into a list so
        // bills without an org can be dropped.
        ExtendedDataEntity[] extendEntites = entitySet.FindByEntityKey(this.getTgtMainType().getExtendName());
        List<DynamicObject> entities = new ArrayList<>(extendEntites.length);
        for (ExtendedDataEntity extendEntity : extendEntites) {
            entities.add(extendEntity.getDataEntity());
        }

        // Runs before the org filter, so bills without an org still add their counterparty ids to
        // the lookups; only their zero org id is skipped.
        prepareData(entities);
        entities.removeIf(bill -> ObjectUtils.isEmpty(bill.getDynamicObject("org")));

        for (DynamicObject finArBill : entities) {
            DynamicObject org = finArBill.getDynamicObject("org");
            // Uses the map prepareData loaded; each remaining bill has a non-empty org because of
            // the filter above.
            InitServiceHelper.checkOrgInit(org, orgInitMap, true);
            setHeadValue(finArBill);
            setDetailEntryValue(finArBill);
        }

        // A second loop is needed: the first loop must finish filling detailEntriesCache for all
        // bills before any bill's totals or plan entries are built from it.
        for (DynamicObject finArBill : entities) {
            setHeadAmtValue(finArBill);
            setPlanEntryValue(finArBill);
        }

        logger.info("InvoiceToFinArConvertPlugin.afterConvert end");
    }

    /** 汇总数据 */
    private void prepareData(List<DynamicObject> entities) {
        logger.info("InvoiceToFinArConvertPlugin.prepareData start");
        Set<Long> orgIds = new HashSet<>(1);
        Map<String, List<Object>> asstactTypeToAsstactIdMap = new HashMap<>(8);
        for (DynamicObject entity : entities) {
            // Counterparty ids are grouped by counterparty type, so getBizPartnerIds is called
            // once per type instead of once per bill.
            List<Object> asstactIds = asstactTypeToAsstactIdMap.computeIfAbsent(entity.getString("asstacttype"), c -> new ArrayList<>(8));
            asstactIds.add(entity.getLong("asstact.id"));
            long orgId = entity.getLong("org.id");
            // A zero org id means no org, so it is kept out of the init-info load.
            if (orgId != 0) {
                orgIds.add(orgId);
            }
        }
        //初始化信息
        orgInitMap = InitServiceHelper.loadInitInfos(orgIds, true);

        //参与交易
        for (Map.Entry<String, List<Object>> mapEntry : asstactTypeToAsstactIdMap.entrySet()) {
            bizPartnerIds.addAll(ArApConvertHelper.getBizPartnerIds(mapEntry.getKey(), mapEntry.getValue()));
        }

        //缓存需要匹配的分割方案
        needMatchSplitSchemes = PlanSplitSchemeServiceHelper.getMatchSchemes("ar_finarbill");
        logger.info("InvoiceToFinArConvertPlugin.prepareData end");
    }

    /** 设置财务应收单 表头 值 */
    private void setHeadValue(DynamicObject finArBill) {
        logger.info("InvoiceToFinArConvertPlugin.setHeadValue start");
        //设置业务日期、汇率
        DynamicObject org = finArBill.getDynamicObject("org");
        // Business date and rate come from the org's init info together with the conversion rule.
        InitServiceHelper.setBizDate(finArBill, orgInitMap.get(org.getLong("id")), this.getRule());
        //转换规则是否设置了汇率
        boolean isSettingForExchange = BOTPHelper.ruleIsSetting(getRule(), true, "exchangerate");
        // The flag passes on whether the rule maps exchangerate, so the init step can tell if the
        // rate was already filled by the rule.
        InitServiceHelper.setInitValue(finArBill, orgInitMap.get(org.getLong("id")), isSettingForExchange);

        //收款组织为空或收款组织为非财务公司时 收款组织为组织
        DynamicObject recorg = finArBill.getDynamicObject("recorg");
        // Net effect of these two checks: a receiving org marked fisbankroll is kept; otherwise
        // the bill's org replaces it if that org is fisbankroll, and the field is cleared if not.
        // For example, a non-fisbankroll receiving org with a fisbankroll org ends up as the org.
        if (ObjectUtils.isEmpty(recorg) || !recorg.getBoolean("fisbankroll")) {
            finArBill.set("recorg", org);
            recorg = org;
        }

        if (!ObjectUtils.isEmpty(recorg) && !recorg.getBoolean("fisbankroll")) {
            finArBill.set("recorg", null);
        }
        // Lookup is by the counterparty id, compared against ids gathered from all bills in
        // prepareData.
        finArBill.set("relationpay", bizPartnerIds.contains(finArBill.getLong("asstact.id")));

        logger.info("InvoiceToFinArConvertPlugin.setHeadValue end");
    }

    /** 设置财务应收单 单据体 值 */
    private void setDetailEntryValue(DynamicObject finArBill) {
        logger.info("InvoiceToFinArConvertPlugin.setDetailEntryValue start");
        // Entries are computed before caching, so the cache holds finished entry values.
        calculateDetailEntry(finArBill);
        if (isPushAndSave(finArBill)) {
            // The first bill with a given id gets a fresh list holding a copy of its entries;
            // later bills with the same id append to that list.
            List<DynamicObject> detailEntries = detailEntriesCache.get(finArBill.getLong("id"));
            if (detailEntries == null) {
                List<DynamicObject> finArDetailEntries = new ArrayList<>(8);
                finArDetailEntries.addAll(finArBill.getDynamicObjectCollection("entry"));
                detailEntriesCache.put(finArBill.getLong("id"), finArDetailEntries);
            } else {
                detailEntries.addAll(finArBill.getDynamicObjectCollection("entry"));
            }
        }
        logger.info("InvoiceToFinArConvertPlugin.setDetailEntryValue end");
    }

    /** 汇总设置财务应收单 表头 金额 */
    private void setHeadAmtValue(DynamicObject finArBill) {
        logger.info("InvoiceToFinArConvertPlugin.setHeadAmtValue start");
        //开票单价含税合计
        BigDecimal priceTaxTotal = BigDecimal.ZERO;
        //本位币开票单价含税合计
        BigDecimal priceTaxTotalBase = BigDecimal.ZERO;
        //开票金额
        BigDecimal amount = BigDecimal.ZERO;
        //本位币 开票金额
        BigDecimal amountBase = BigDecimal.ZERO;
        //开票税额
        BigDecimal tax = BigDecimal.ZERO;
        //本位币开票税额
        BigDecimal taxLocAmt = BigDecimal.ZERO;
        //调整金额
        BigDecimal adjustamt = BigDecimal.ZERO;
        //本位币调整金额
        BigDecimal adjustamtlocal = BigDecimal.ZERO;


        // In push-and-save mode totals come from the cache, which can span several converted bills
        // with the same id; otherwise from this bill's own entries.
        List<DynamicObject> detailEntries;
        if (isPushAndSave(finArBill)) {
            detailEntries = detailEntriesCache.get(finArBill.getLong("id"));
        } else {
            detailEntries = finArBill.getDynamicObjectCollection("entry");
        }
        // Each entry amount is read with getBigDecimal and added, so any entry with a null amount
        // would stop the sum with an exception.
        for (DynamicObject detailEntry : detailEntries) {
            priceTaxTotal = priceTaxTotal.add(detailEntry.getBigDecimal("e_recamount"));
            priceTaxTotalBase = priceTaxTotalBase.add(detailEntry.getBigDecimal("e_reclocalamt"));
            amount = amount.add(detailEntry.getBigDecimal("e_amount"));
            amountBase = amountBase.add(detailEntry.getBigDecimal("e_localamt"));
            tax = tax.add(detailEntry.getBigDecimal("e_tax"));
            taxLocAmt = taxLocAmt.add(detailEntry.getBigDecimal("e_taxlocalamt"));
            adjustamt = adjustamt.add(detailEntry.getBigDecimal("e_adjustamount"));
            adjustamtlocal = adjustamtlocal.add(detailEntry.getBigDecimal("e_adjustlocalamt"));
        }

        // For example, entries with recamount 113 and 226 give a header recamount of 339, and the
        // same 339 is written to unsettleamount and invoicedamt.
        finArBill.set("recamount", priceTaxTotal);
        finArBill.set("reclocalamt", priceTaxTotalBase);
        finArBill.set("amount", amount);
        finArBill.set("localamt", amountBase);
        finArBill.set("tax", tax);
        finArBill.set("taxlocamt", taxLocAmt);
        // Unverified amount uses the amount without tax, while unsettled and invoiced amounts use
        // the tax-inclusive total.
        finArBill.set("unverifyamount", amount);
        finArBill.set("unsettleamount", priceTaxTotal);
        finArBill.set("unsettlelocalamt", priceTaxTotalBase);
        finArBill.set("adjustamount", adjustamt);
        finArBill.set("adjustlocalamt", adjustamtlocal);
        finArBill.set("invoicedamt", priceTaxTotal);
        finArBill.set("invoicedlocalamt", priceTaxTotalBase);
        logger.info("InvoiceToFinArConvertPlugin.setHeadAmtValue end");
    }

    /** 设置计划收款单据体 */
    private void setPlanEntryValue(DynamicObject finArBill) {
        logger.info("InvoiceToFinArConvertPlugin.setPlanEntryValue start");
        // The matched scheme is stored on the bill and also drives how plan entries are split.
        DynamicObject matchSplitScheme = PlanSplitSchemeServiceHelper.matchSingleScheme(finArBill, needMatchSplitSchemes);
        finArBill.set("splitscheme", matchSplitScheme);
        if (isPushAndSave(finArBill)) {
            //按需回填计划收款单据体
            calculatePlanEntryByPushAndSave(finArBill, matchSplitScheme);
        } else {
            //按分割字段值创建计划收款单据体
            ArPlanSplitAndBuilder.splitAndBuild(finArBill, matchSplitScheme);
        }
        //汇总计划收款单单据头字段
        setHeadDueDate(finArBill);
        logger.info("InvoiceToFinArConvertPlugin.setPlanEntryValue end");
    }

    /** 生推保的回填方式 */
    private void calculatePlanEntryByPushAndSave(DynamicObject finArBill, DynamicObject matchSplitScheme) {
        // Only the split-dimension field and plan entry ids are loaded, which is enough to set
        // split ids on stored entries and clear stored plan entries.
        DynamicObject[] dbFinArBills = BusinessDataServiceHelper.load("ar_finarbill", "e_splitdimensionid,planentity.id", new QFilter[]{new QFilter("id", "=", finArBill.getLong("id"))});
        // No stored bill with this id means nothing to backfill, so plan entries are built from
        // this bill alone.
        if (dbFinArBills == null || dbFinArBills.length == 0) {
            //数据库中取不到单据时直接分割
            ArPlanSplitAndBuilder.splitAndBuild(finArBill, matchSplitScheme);
        } else {
            //回填
            DynamicObject dbFinArBill = dbFinArBills[0];
            //获取到缓存的单据体信息，自己组装计划收款单据体信息
            List<DynamicObject> detailEntries = detailEntriesCache.get(finArBill.getLong("id"));
            // The returned map keys entry positions: stored entries take positions from 0, entries
            // of this conversion follow them.
            Map<Integer, Integer> detailEntryIndexToSplitDimensionId = ArPlanSplitAndBuilder.splitAndBuildByPushAndSave(finArBill, detailEntries, matchSplitScheme);
            //数据库里面单据体信息
            DynamicObjectCollection dbDetailEntries = dbFinArBill.getDynamicObjectCollection("entry");
            //当前操作单据体信息
            DynamicObjectCollection curDetailEntries = finArBill.getDynamicObjectCollection("entry");
            //获取数据库单据体数据的分录个数
            int dbDetailEntrySize = dbDetailEntries.size();
            //以数据库单据体顺序设置分割单id
            for (int i = 0; i < dbDetailEntrySize; i++) {
                DynamicObject dbDetailEntry = dbDetailEntries.get(i);
                // A position missing from the map gives a null split id for that entry.
                dbDetailEntry.set("e_splitdimensionid", detailEntryIndexToSplitDimensionId.get(i));
            }
            //本次新增单据体顺序设置分割单id，序号接在数据库分录之后
            int curDetailEntrySize = curDetailEntries.size();
            for (int i = 0; i < curDetailEntrySize; i++) {
                DynamicObject curDetailEntry = curDetailEntries.get(i);
                // For example, with 3 stored entries and 2 new ones, the new entries read keys 3
                // and 4.
                curDetailEntry.set("e_splitdimensionid", detailEntryIndexToSplitDimensionId.get(i + dbDetailEntrySize));
            }
            //设置过分割单ID，清空数据库单据的计划收款单据体后保存
            DynamicObjectCollection dbPlanEntries = dbFinArBill.getDynamicObjectCollection("planentity");
            // Stored plan entries are cleared after the split ids are set, then the stored bill is
            // saved.
            dbPlanEntries.clear();
            SaveServiceHelper.save(new DynamicObject[]{dbFinArBill});
        }

    }

    /** 回填财务应收单到期日，取计划收款单最大到期日 */
    private void setHeadDueDate(DynamicObject finArBill) {
        // Starts from the bill's current due date, so the result is never earlier than it.
        Date planMaxDuedate = finArBill.getDate("duedate");

        DynamicObjectCollection planEntries = finArBill.getDynamicObjectCollection("planentity");
        for (DynamicObject planEntry : planEntries) {
            Date planEntryDueDate = planEntry.getDate("planduedate");
            // With no date yet, the entry date is taken even if it is null; a later non-null date
            // then fills it.
            if (planMaxDuedate == null) {
                planMaxDuedate = planEntryDueDate;
            } else if (planEntryDueDate != null) {
                // Later dates win; for example header date 1 March with plan dates 15 Feb and 10
                // Mar gives 10 Mar.
                planMaxDuedate = planEntryDueDate.after(planMaxDuedate) ? planEntryDueDate : planMaxDuedate;
            }
        }

        // Stays unchanged when there are no plan entries.
        finArBill.set("duedate", planMaxDuedate);
    }

    /**
     * 计算本位币、未核销金额等金额字段，数量、关联数量等数量字段
     *
     * @param finArBill 目标单对象
     */
    private void calculateDetailEntry(DynamicObject finArBill) {
        //设置本位币 汇率 币别 如果汇率为0 quotation=0
        String quotation = finArBill.getString("quotation");
        // A zero rate forces quotation to "0", so the tax below is multiplied by zero instead of
        // divided by zero.
        BigDecimal exchangerate = finArBill.getBigDecimal("exchangerate");
        if (exchangerate.compareTo(BigDecimal.ZERO) == 0) {
            quotation = "0";
        }

        //本位币精度
        int baseprecision = finArBill.getInt("basecurrency.amtprecision");

        DynamicObjectCollection detailEntries = finArBill.getDynamicObjectCollection("entry");
        for (DynamicObject detailEntry : detailEntries) {
            //赠品不处理金额
            BigDecimal price = detailEntry.getBigDecimal("e_unitprice");
            boolean isPresent = detailEntry.getBoolean("e_ispresent");
            // Read from the header, so every entry of one bill gets the same value.
            boolean ispricetotal = finArBill.getBoolean("ispricetotal");
            BigDecimal priceTax = detailEntry.getBigDecimal("e_taxunitprice");
            // This branch is taken only when the header flag and the entry's present flag are both
            // set and at least one unit price is non-zero; it fills quantities only, leaves
            // amounts alone and skips the amount logic below.
            if (ispricetotal && isPresent && (BigDecimal.ZERO.compareTo(price) != 0 || BigDecimal.ZERO.compareTo(priceTax) != 0)) {
                BigDecimal quantity = detailEntry.getBigDecimal("e_quantity");
                if (quantity == null) {
                    quantity = BigDecimal.ZERO;
                }
                BigDecimal covertRate = detailEntry.getBigDecimal("e_unitcoefficient");
                boolean covertRateIsEmpty = covertRate == null || covertRate.compareTo(BigDecimal.ZERO) == 0;
                DynamicObject material = detailEntry.getDynamicObject("e_material");
                DynamicObject measureUnit = detailEntry.getDynamicObject("e_measureunit");
                DynamicObject baseUnit = detailEntry.getDynamicObject("e_baseunit");
                // With a material, a missing base unit is taken from the material and a missing
                // measure unit falls back to the base unit before the rate lookup.
                if (!ObjectUtils.isEmpty(material)) {
                    if (ObjectUtils.isEmpty(baseUnit)) {
                        baseUnit = material.getDynamicObject("baseunit");
                        detailEntry.set("e_baseunit", baseUnit);
                    }
                    if (measureUnit == null) {
                        measureUnit = baseUnit;
                    }
                    if (covertRateIsEmpty) {//换算率为空则取基础资料换算率
                        covertRate = queryUtil.getConvertRate(material.getLong("id"), measureUnit.getLong("id"), baseUnit.getLong("id"));
                    }
                } else if (covertRateIsEmpty) {//物料为空则基本单位和计量单位相同，换算率为1
                    covertRate = BigDecimal.ONE;
                }

                // Writes the rate back only when the entry had none, so a rate set on the entry is
                // kept.
                if (covertRateIsEmpty) {
                    detailEntry.set("e_unitcoefficient", covertRate);
                }
                BigDecimal e_baseunitqty = detailEntry.getBigDecimal("e_baseunitqty");
                // Base-unit quantity is computed only when it is null or zero, so a value already
                // on the entry is kept.
                if (e_baseunitqty == null || e_baseunitqty.compareTo(BigDecimal.ZERO) == 0) {
                    detailEntry.set("e_baseunitqty", InitConvertHelper.getBaseunitqty(quantity, covertRate, baseUnit));
                }
                detailEntry.set("e_unverifyqty", quantity);
                detailEntry.set("e_unconfirmqty", quantity);
                detailEntry.set("e_invoicedqty", quantity);
                detailEntry.set("e_uninvoicedqty", BigDecimal.ZERO);
                continue;
            }

            //以下为非赠品（或者金额字段不为0）所操作项
            BigDecimal e_recAmount = detailEntry.getBigDecimal("e_recamount");
            BigDecimal e_reclocalamt = detailEntry.getBigDecimal("e_reclocalamt");
            BigDecimal e_amount = detailEntry.getBigDecimal("e_amount");
            BigDecimal e_tax = detailEntry.getBigDecimal("e_tax");
            BigDecimal e_adjustamount = detailEntry.getBigDecimal("e_adjustamount");
            BigDecimal e_adjustlocalamt = detailEntry.getBigDecimal("e_adjustlocalamt");

            // Either unit price being zero marks the entry as present, yet the amount fields below
            // are still filled in.
            if (detailEntry.getBigDecimal("e_unitprice").compareTo(BigDecimal.ZERO) == 0 ||
                    detailEntry.getBigDecimal("e_taxunitprice").compareTo(BigDecimal.ZERO) == 0) {
                detailEntry.set("e_ispresent", Boolean.TRUE);
            }

            //本位币开票金额合计
            detailEntry.set("e_reclocalamt", e_reclocalamt);
            //未核销金额
            detailEntry.set("e_unverifyamt", e_amount);
            //未锁定金额、未结算金额
            detailEntry.set("e_unlockamt", e_recAmount);
            detailEntry.set("e_unsettleamt", e_recAmount);
            //本位币未结算金额
            detailEntry.set("e_unsettlelocalamt", e_reclocalamt);
            detailEntry.set("e_unconfirmamt", e_amount);
            detailEntry.set("e_invoicedamt", e_recAmount);
            detailEntry.set("e_invoicedlocalamt", e_reclocalamt);
            //调整金额和调整本位币金额
            detailEntry.set("e_adjustamount", e_adjustamount);
            detailEntry.set("e_adjustlocalamt", e_adjustlocalamt);

            BigDecimal quantity = detailEntry.getBigDecimal("e_quantity");
            if (quantity == null) {
                quantity = BigDecimal.ZERO;
            }

            //按汇率和本位币精度计算本位币税额
            BigDecimal e_taxlocal;
            // Quotation "1" divides tax by the rate, any other value multiplies. For example, tax
            // 13 with rate 0.5 and scale 2 gives 26.00 when dividing and 6.50 when multiplying.
            if ("1".equals(quotation)) {
                e_taxlocal = e_tax.divide(exchangerate, baseprecision, RoundingMode.HALF_UP);
            } else {
                e_taxlocal = e_tax.multiply(exchangerate).setScale(baseprecision, RoundingMode.HALF_UP);
            }
            detailEntry.set("e_taxlocalamt", e_taxlocal);

            //已开票数量等于数量，未开票数量为0
            detailEntry.set("e_invoicedqty", quantity);
            detailEntry.set("e_uninvoicedqty", BigDecimal.ZERO);

            //换算率不等于空取换算率，不然则取基础资料
            BigDecimal covertRate = detailEntry.getBigDecimal("e_unitcoefficient");
            boolean covertRateIsEmpty = covertRate == null || covertRate.compareTo(BigDecimal.ZERO) == 0;
            DynamicObject material = detailEntry.getDynamicObject("e_material");
            DynamicObject measureUnit = detailEntry.getDynamicObject("e_measureunit");
            DynamicObject baseUnit = detailEntry.getDynamicObject("e_baseunit");
            if (!ObjectUtils.isEmpty(material)) {
                if (ObjectUtils.isEmpty(baseUnit)) {
                    baseUnit = material.getDynamicObject("baseunit");
                    detailEntry.set("e_baseunit", baseUnit);
                }
                if (measureUnit == null) {
                    measureUnit = baseUnit;
                }
                if (covertRateIsEmpty) {//换算率为空则取基础资料换算率
                    covertRate = queryUtil.getConvertRate(material.getLong("id"), measureUnit.getLong("id"), baseUnit.getLong("id"));
                }
            } else if (covertRateIsEmpty) {//物料为空则基本单位和计量单位相同，换算率为1
                covertRate = BigDecimal.ONE;
            }

            if (covertRateIsEmpty) {
                detailEntry.set("e_unitcoefficient", covertRate);
            }
            BigDecimal e_baseunitqty = detailEntry.getBigDecimal("e_baseunitqty");
            if (e_baseunitqty == null || e_baseunitqty.compareTo(BigDecimal.ZERO) == 0) {
                detailEntry.set("e_baseunitqty", InitConvertHelper.getBaseunitqty(quantity, covertRate, baseUnit));
            }
            //未核销数量、未确认数量等于数量
            detailEntry.set("e_unverifyqty", quantity);
            detailEntry.set("e_unconfirmqty", quantity);
        }
    }

    private boolean isPushAndSave(DynamicObject finArBill) {
        // Called from several steps for the same bill, so the mode it reports decides both how
        // entries are cached and how totals and plan entries are read back.
        return BOTPHelper.isPushAndSave(this.getRule(), finArBill);
    }

}
