/*
 * Loads an organization's receivable or payable initialization record and uses it to fill target
 * bills made by a conversion rule with business date, base currency, exchange-rate table, rate
 * date, quotation and exchange rate. The single-organization constructors load one record. The
 * batch constructor loads the records of all organizations in one query, then for each
 * organization swaps the shared init field before filling that organization's bills, so the
 * getters read whichever record was set last. A missing record or start date stops conversion with
 * a business exception naming the organization. Static helpers compute currency rates, unit
 * conversion rates and base-unit quantities, and reset a rate of one to zero when the rule maps no
 * rate field.
 */
package kd.bos.ext.fi.plugin.ArApConvert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.FieldMapPolicy;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.botp.helper.QuotationHelper;
import kd.bos.ext.fi.plugin.ArApConvert.helper.BOTPHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * BOTP convertService
 */
public class InitConvertHelper {

    /**
     * Record read by every getter; while it is null the getters return null or false, so callers
     * must load it first.
     */
    public DynamicObject init = null;
    private final QuotationHelper quotationHelper = new QuotationHelper();

    // 汇率换算方式：0 直接，1 间接
    public static final String ExRate_CONVERT_MODE_DIRECT = "0";
    public static final String ExRate_CONVERT_MODE_INDIRECT = "1";

    /**
     * Only loads the record and does not check the start date, so the caller must check
     * isFinishSetting or getStartDate itself.
     */
    public InitConvertHelper(final DynamicObject org, final String entity) {
        this.init = this.getInit(org.getLong("id"), entity);
    }

    /**
     * Loads the organization's record, then setInitValue checks the start date and fills the
     * target bill, throwing if initialization was never set.
     */
    public InitConvertHelper(final DynamicObject org, final String entity,
                             final DynamicObject tarabebtObject, final String srcMainTypeName) {
        this.init = this.getInit(org.getLong("id"), entity);
        this.setInitValue(org, tarabebtObject);
    }

    /** 检查是否有当前组织的初始化
     * @param orgPk
     * @param entity
     * @return DynamicObject
     */
    public DynamicObject getInit(final long orgPk, final String entity) {
        QFilter qFilter = new QFilter("org", "=", orgPk);

        // A receivable organization can have several records that differ by policy type, so the
        // type is loaded too and a "master" record is preferred.
        if ("ar_init".equals(entity)) {
            String selectProperties = this.getSelectors()+", policytype.type";
            DynamicObject[] inits = BusinessDataServiceHelper.load(entity, selectProperties, new QFilter[]{qFilter});

            if(!ObjectUtils.isEmpty(inits)) {
                if(inits.length == 1) {
                    this.init = inits[0];
                }else {
                    // If several records are master, the last one in load order is kept.
                    for(DynamicObject obj:inits) {
                        DynamicObject policytype = obj.getDynamicObject("policytype");
                        if(policytype != null && "master".equals(policytype.getString("type"))) {
                            this.init = obj;
                        }
                    }
                    // Falls back to the first record only while init is still null, which holds in
                    // a new instance.
                    if(this.init == null) {
                        this.init = inits[0];
                    }
                }
            }

        }else {
            // Any entity other than ar_init is expected to have at most one record per
            // organization.
            this.init = BusinessDataServiceHelper.loadSingle(entity, this.getSelectors(), new QFilter[] { qFilter });
        }

        return this.init;
    }

    /**
     * 用于应收或应付已经知道初始化实体名称的批量转换场景
     * @param initEntity 初始化实体名称，取值只能为ar_init或ap_init
     * @param rule 转换、分摊、冲销规则
     * @param targetBillByOrgId 按组织分组的转换后目标单列表
     */
    public InitConvertHelper(String initEntity, ConvertRuleElement rule,
        Map<Long, List<DynamicObject>> targetBillByOrgId) {

        // An empty map returns at once and leaves init null, so the getters return null or false.
        if(targetBillByOrgId.isEmpty()) {
            return;
        }

        // 查询所有初始化业务单据
        HashMap<Long,DynamicObject> initmap = new HashMap<>(2);
        // One query covers every organization in the map instead of one query per organization.
        QFilter qFilter = new QFilter("org","in", targetBillByOrgId.keySet());

        // The error code depends on the entity, so the message says receivable or payable to
        // match.
        ErrorCode ARAPORGNAME_NOT_SET;
        if ("ar_init".equals(initEntity)) {
            String selectProperties = this.getSelectors()+", policytype.type";
            DynamicObject[] inits = BusinessDataServiceHelper.load(initEntity, selectProperties, new QFilter[]{qFilter});
            for(DynamicObject initInfo:inits) {
                Long orgId = initInfo.getLong("org.id");
                String policytype = initInfo.getString("policytype.type");
                // A master record replaces whatever is stored, and a non-master one is kept only
                // if nothing is stored yet. Example: records A (other), B (master), C (other) in
                // that order: A is put, B replaces it and C is ignored, leaving B.
                if("master".equals(policytype)) {
                    initmap.put(orgId, initInfo);
                }else {
                    // 先检查有没有master的政策，没有取第一个
                    initmap.putIfAbsent(orgId, initInfo);
                }
            }

            ARAPORGNAME_NOT_SET = new ErrorCode("ARAPORGNAME_NOT_SET_2",
                ResManager.loadKDString("组织:%1$s没有进行应收初始化设置，请到应收应用下先进行结束初始化后再试。",
                    "ARAPORGNAME_NOT_SET_2", "bos-ext-fi", new Object[0]));
        }else {
            // When one organization has several records here, the last one loaded overwrites the
            // others.
            DynamicObject[] inits = BusinessDataServiceHelper.load(initEntity, this.getSelectors(), new QFilter[]{qFilter});
            for(DynamicObject initInfo:inits) {
                initmap.put(initInfo.getLong("org.id"), initInfo);
            }

            ARAPORGNAME_NOT_SET = new ErrorCode("ARAPORGNAME_NOT_SET_1",
                ResManager.loadKDString("组织:%1$s没有进行应付初始化设置，请到应付应用下先进行结束初始化后再试。",
                    "ARAPORGNAME_NOT_SET_1", "bos-ext-fi", new Object[0]));
        }


        // 判断是否设置了币别汇率信息
        boolean ruleIsSettingRate = BOTPHelper.ruleIsSetting(rule, true, "exchangerate");

        for(Map.Entry<Long, List<DynamicObject>> mapEntry : targetBillByOrgId.entrySet()) {
            Long orgId = mapEntry.getKey();
            // Reassigning init per organization makes getStandardCurrency and getExrateTable
            // inside setExchangeRateInfo read that organization's record; after the loop, init
            // holds the last organization's record. An organization without a record gets null, so
            // getStartDate is null and the check below throws.
            this.init = initmap.get(orgId);
            if(ObjectUtils.isEmpty(this.getStartDate())) {
                String orgName = "";
                List<DynamicObject> targetBillList = mapEntry.getValue();
                // The organization name comes from the first bill, and an empty list leaves the
                // name blank in the message.
                if(!ObjectUtils.isEmpty(targetBillList)) {
                    DynamicObject org = targetBillList.get(0).getDynamicObject("org");
                    orgName = org.getLocaleString("name").getLocaleValue();
                }
                // The exception ends the whole batch, but bills of organizations handled in
                // earlier passes have already been changed.
                throw new KDBizException(ARAPORGNAME_NOT_SET, new Object[] { orgName });
            }
            for(DynamicObject tarabebtObject:mapEntry.getValue()) {
                this.setExchangeRateInfo(tarabebtObject,ruleIsSettingRate);
            }
        }
    }

    /** 设置币别给汇率相关信息:基准币、汇率表、汇率、报价方式，若规则设置了汇率、报价方式则不设置，
     *  设置业务日期
     * @param tarabebtObject	目标单数据
     * @param botpSetRate		是否设置了币别汇率信息
     */
    private void setExchangeRateInfo(DynamicObject tarabebtObject, boolean botpSetRate) {

        String entityName = tarabebtObject.getDataEntityType().getName();//目标单名字
        // Only non-liquidation bills have their business date moved.
        if(!"ap_liquidation".equals(entityName) && !"ar_liquidation".equals(entityName)) {//反冲的单据不处理业务日期
            // 设置业务日期，若当前日期晚于业务日期，则以当前日期为业务日期
            Date currentdate = this.init.getDate("currentdate");
            Date bizdate = tarabebtObject.getDate("bizdate");
            // The bill date is moved forward only when the period's current date is strictly
            // later; an equal or earlier current date, or either date missing, leaves it
            // unchanged.
            if(currentdate != null && bizdate != null && currentdate.compareTo(bizdate)>0) {
                tarabebtObject.set("bizdate", currentdate);
            }
        }

        // The base currency is always overwritten from the record, while the rate table and rate
        // date below are filled only when empty, so mapped values survive.
        DynamicObject basecurrency = this.getStandardCurrency();
        // 设置基准币种
        tarabebtObject.set("basecurrency", basecurrency);

        // 汇率表
        if (ObjectUtils.isEmpty(tarabebtObject.get("exratetable"))) {
            tarabebtObject.set("exratetable", this.getExrateTable());
        }

        // 汇率日期
        if (ObjectUtils.isEmpty(tarabebtObject.get("exratedate"))) {
            // An empty rate date becomes the current date and time, and the rate lookup below uses
            // it.
            tarabebtObject.set("exratedate", new Date());
        }

        long srcCurrencyId = tarabebtObject.getLong("currency.id");
        String quotation = tarabebtObject.getString("quotation");
        BigDecimal exchangerate = tarabebtObject.getBigDecimal("exchangerate");

        // The rate is worked out again when the rule maps no rate, the rate is empty or zero, or
        // the quotation is empty or "0". Example: with the rule mapping rate 7.1 and quotation
        // "1", nothing below runs.
        if(!botpSetRate || ObjectUtils.isEmpty(exchangerate)|| BigDecimal.ZERO.compareTo(exchangerate)==0
                || ObjectUtils.isEmpty(quotation)|| quotation.equals("0")) {
            // 检查币别是否相同，相同则不需要设置汇率报价
            long destCurrencyId = basecurrency.getLong("id");

            // For equal currencies, quotation "0" and rate 1 are forced even if the rule mapped
            // other values.
            if (srcCurrencyId == destCurrencyId) {
                tarabebtObject.set("quotation", "0");
                tarabebtObject.set("exchangerate", BigDecimal.valueOf(1));
            } else {
                // 设置汇率、报价方式
                Tuple<String, BigDecimal> tuple = quotationHelper.getExchangeRateMap(tarabebtObject.getLong("exratetable.id"),
                    srcCurrencyId, destCurrencyId, tarabebtObject.getDate("exratedate"));
                // The looked-up quotation and rate are written independently. Example: the rule
                // maps rate 7.1 but the quotation is empty, so only the quotation comes from the
                // lookup and the rate stays 7.1.
                if(ObjectUtils.isEmpty(quotation)|| quotation.equals("0")) {
                    tarabebtObject.set("quotation", tuple.item1);
                }
                if(!botpSetRate || ObjectUtils.isEmpty(exchangerate)|| BigDecimal.ZERO.compareTo(exchangerate)==0) {
                    tarabebtObject.set("exchangerate", tuple.item2);
                }
            }
        }
    }

    /**
     * The error names payable only for ap_finapbill and receivable for every other bill type.
     * Passing true means a nonzero mapped rate is kept.
     */
    public void setInitValue(final DynamicObject org, final DynamicObject tarabebtObject) {
        if (ObjectUtils.isEmpty(this.getStartDate())) {
            if("ap_finapbill".equals(tarabebtObject.getDataEntityType().getName())) {
                ErrorCode ARAPORGNAME_NOT_SET = new ErrorCode("ARAPORGNAME_NOT_SET_1",
                    ResManager.loadKDString("组织:%1$s没有进行应付初始化设置，请到应付应用下先进行结束初始化后再试。",
                        "ARAPORGNAME_NOT_SET_1", "bos-ext-fi", new Object[0]));
                throw new KDBizException(ARAPORGNAME_NOT_SET, new Object[] { org.getLocaleString("name").getLocaleValue() });
            }

            ErrorCode ARAPORGNAME_NOT_SET = new ErrorCode("ARAPORGNAME_NOT_SET_2",
                ResManager.loadKDString("组织:%1$s没有进行应收初始化设置，请到应收应用下先进行结束初始化后再试。",
                    "ARAPORGNAME_NOT_SET_2", "bos-ext-fi", new Object[0]));

            throw new KDBizException(ARAPORGNAME_NOT_SET, new Object[] { org.getLocaleString("name").getLocaleValue() });
        }
        this.setExchangeRateInfo(tarabebtObject,true);
    }

    /**
     * 获取汇率
     *
     * @param exratetableId	汇率表ID
     * @param srcCurrencyId	原币ID
     * @param destCurrencyId	目标币ID
     * @param exrateDate	汇率日期
     * @return BigDecimal
     * @deprecated 建议使用
     * @see InitConvertHelper#getConvertExchangeRate(Long exratetableId, Long srcCurrencyId, Long destCurrencyId, Date exrateDate) 覆盖
     */
    @Deprecated
    public static BigDecimal getExchangeRate(Long exratetableId, Long srcCurrencyId, Long destCurrencyId,
        Date exrateDate) {
        // Kept for older callers and gives the same result as getConvertExchangeRate.
        return getConvertExchangeRate(exratetableId, srcCurrencyId, destCurrencyId, exrateDate);
    }

    /**
     * 获取转换汇率
     *
     * @param exratetableId 汇率表ID
     * @param srcCurrencyId 原币ID
     * @param destCurrencyId 目标币ID
     * @param exrateDate 汇率日期
     * @return BigDecimal
     */
    public static BigDecimal getConvertExchangeRate(Long exratetableId, Long srcCurrencyId,
                                                    Long destCurrencyId, Date exrateDate) {
        // 如果原币或目标币为空，或者原币和目标币相等，返回0
        BigDecimal exchangeRate = BigDecimal.ZERO;
        // A null date means the rate as of now.
        if (exrateDate == null) {
            exrateDate = new Date();
        }
        // Missing, zero or equal currency ids return zero rather than one, so callers must treat
        // zero as "no rate".
        if (srcCurrencyId == null || srcCurrencyId == 0 || destCurrencyId == null || destCurrencyId == 0
                || srcCurrencyId.compareTo(destCurrencyId) == 0) {
            return exchangeRate;
        }
        Map<String, Object> exrateMap = BaseDataServiceHelper.getExchangeRateMap(srcCurrencyId,
                destCurrencyId, exratetableId, exrateDate);
        if (exrateMap != null) {
            // A missing key or null value in the base-data result leaves the rate at zero.
            Object rate = exrateMap.getOrDefault("exchangeRate", BigDecimal.ZERO);
            if (rate != null) {
                exchangeRate = (BigDecimal) rate;
            }
        }
        return exchangeRate;
    }

    /** 获取换算率
     * @param materialId
     * @param srcUnitId
     * @param desUnitId
     * @return BigDecimal
     */
    public static BigDecimal getUnitRateConv(final Long materialId, final Long srcUnitId, final Long desUnitId) {
        // Same unit gives 1. Otherwise the material's forward conversion gives
        // numerator/denominator; if it is missing or has a zero numerator, the reverse record is
        // inverted as denominator/numerator. Example: forward 12/1 gives 12.0000000000; only
        // reverse 12/1 gives 0.0833333333, both at 10 places HALF_UP. If neither record is usable
        // the result stays 1.
        BigDecimal unitRate = BigDecimal.ONE;
        if (srcUnitId.equals(desUnitId)) {
            return unitRate;
        }
        DynamicObject muConv1 = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
        if (ObjectUtils.isEmpty(muConv1) || muConv1.getInt("numerator") == 0) {
            DynamicObject muConv2 = BaseDataServiceHelper.getMUConv(materialId, desUnitId, srcUnitId);
            if (!ObjectUtils.isEmpty(muConv2) && muConv2.getInt("numerator") != 0) {
                unitRate = muConv2.getBigDecimal("denominator").divide(muConv2.getBigDecimal("numerator"), 10,
                    RoundingMode.HALF_UP);
            }
        } else {
            unitRate = muConv1.getBigDecimal("numerator").divide(muConv1.getBigDecimal("denominator"), 10,
                RoundingMode.HALF_UP);
        }
        if (unitRate == null) {
            unitRate = BigDecimal.ONE;
        }
        return unitRate;
    }

    /** 获取基本单位数量
     * @param quantity
     * @param covertRate
     * @param baseUnit
     * @return BigDecimal
     */
    public static BigDecimal getBaseunitqty(BigDecimal quantity, BigDecimal covertRate, DynamicObject baseUnit) {
        BigDecimal baseunitqty = BigDecimal.ZERO;

        // A null or zero rate is treated as 1, so the quantity passes through unchanged apart from
        // rounding.
        if (covertRate == null || covertRate.compareTo(BigDecimal.ZERO) == 0) {
            covertRate = BigDecimal.ONE;
        }

        // The int 4 used as a rounding mode equals BigDecimal.ROUND_HALF_UP, so without a base
        // unit the product is rounded half-up to 10 places.
        int precisionaccount = 4;
        int precision = 10;
        if (baseUnit == null) {
            // 如果没有对应的基本单位则设置长度为10并四舍五入
            baseunitqty = quantity.multiply(covertRate).setScale(precision, precisionaccount);
            return baseunitqty;
        }
        precisionaccount = baseUnit.getInt("precisionaccount");
        precision = baseUnit.getInt("precision");

        // Rounding follows the unit's setting: 2 truncates toward zero, 3 rounds away from zero,
        // any other value rounds half-up. Example: 2.5 × 1 at precision 0 gives 2, 3 and 3.
        if (precisionaccount == 2) {
            baseunitqty = quantity.multiply(covertRate).setScale(precision, BigDecimal.ROUND_DOWN);
        } else if (precisionaccount == 3) {
            baseunitqty = quantity.multiply(covertRate).setScale(precision, BigDecimal.ROUND_UP);
        } else {
            baseunitqty = quantity.multiply(covertRate).setScale(precision, BigDecimal.ROUND_HALF_UP);
        }
        return baseunitqty;
    }

    /**
     * These are the only fields loaded into init, so a getter that reads another field needs it
     * added here.
     */
    private String getSelectors() {
        List<String> selectors = new ArrayList<>();
        selectors.add("id");
        selectors.add("org");
        selectors.add("standardcurrency");
        selectors.add("exratetable");
        selectors.add("isfinishinit");
        selectors.add("startdate");
        selectors.add("currentdate");

        return String.join(",", selectors);
    }

	/**
	 * The start date is cut back to midnight; null, whether from no record or no start date, is
	 * what makes the conversion constructors throw.
	 */
	public final Date getStartDate() {
        if(this.init == null) {
            return null;
        }

        Date startDate = this.init.getDate("startdate");

        return startDate == null ? null : getDataFormat(startDate,true);
    }

	/**
	 * Formats to a day string and parses it back with the default time zone, so the time becomes
	 * 00:00:00, or 23:59:59 when isStart is false; a parse failure is rethrown as a system error.
	 */
	public static Date getDataFormat(final Date date, final boolean isStart) {
        final String dateStr = new SimpleDateFormat("yyyy-MM-dd").format(date);

        String suffix = " 00:00:00";
        if(!isStart) {
            suffix = " 23:59:59";
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateStr + suffix);
        }catch (ParseException e) {
            throw new KDException(e, BosErrorCode.systemError, new Object[0]);
        }
    }

    public DynamicObject getStandardCurrency() {
        if(this.init == null) {
            return null;
        }
        return this.init.getDynamicObject("standardcurrency");
    }

    public DynamicObject getExrateTable() {
        if(this.init == null) {
            return null;
        }
        return this.init.getDynamicObject("exratetable");
    }

    /**
     * Reads the stored finish flag, which can differ from isFinishSetting, since that only checks
     * whether a start date exists.
     */
    public boolean isFinishInit() {
        if(this.init == null) {
            return false;
        }
        return this.init.getBoolean("isfinishinit");
    }

    public boolean isFinishSetting() {
        if(this.init == null) {
            return false;
        }
        return this.init.getDate("startdate") != null;
    }

    /**
     * Gives the type name of the loaded record, or null when none was loaded.
     */
    public String getEntityName() {
        if(this.init == null) {
            return null;
        }
        return this.init.getDataEntityType().getName();
    }

    /**
     * 检查 直接汇率为1时，是否把汇率字段映射至单据
     * @param cre 规则
     * @param targetObj 目标单据
     */
    public static void checkExRate(ConvertRuleElement cre, DynamicObject targetObj) {
        // Only an exact value of one, by compareTo so 1.00 counts too, is checked; if no mapping
        // in the rule targets exchangerate, the rate is set to zero.
        BigDecimal targetExRate = (BigDecimal)targetObj.get("exchangerate");
        if(!ObjectUtils.isEmpty(targetExRate) && BigDecimal.ONE.compareTo(targetExRate)==0) {
            FieldMapPolicy fmp = cre.getFieldMapPolicy();
            List<FieldMapItem> fmis = fmp.getFieldMaps();
            boolean exchangerateExist = false;
            for(FieldMapItem fmi:fmis) {
                if("exchangerate".equals(fmi.getTargetFieldKey())) {
                    exchangerateExist = true;
                    break;
                }
            }
            if(!exchangerateExist) {
                targetObj.set("exchangerate", BigDecimal.ZERO);
            }
        }
    }

}
