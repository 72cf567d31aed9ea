/*
 * Loads receivable or payable initialization records per organization, checks that an organization
 * has been initialized, and fills date and exchange fields on a converted target bill. Callers
 * load the map once with loadInitInfos, then per bill call checkOrgInit before passing that org's
 * record to setBizDate and setInitValue. Those two dereference the record directly, so a missing
 * record fails there. setInitValue fills rate table and rate date before the lookup because the
 * lookup reads them from the bill.
 */
package kd.bos.ext.fi.plugin.ArApConvert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.botp.helper.QuotationHelper;
import kd.bos.ext.fi.plugin.ArApConvert.helper.BOTPHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** 功能：单据转换时，对单据中的汇率等相关信息赋值的帮助类<br/>
 * 1.赋值基准币、汇率表等基本信息类<br/>
 * 2.避免反反复复加载相关信息，所以先统一调用加载好相关数据，再循环调用赋值函数<br/>
 */
public class InitServiceHelper {

    // 汇率换算方式：0 直接，1 间接
    public static final String ExRate_CONVERT_MODE_DIRECT = "0";
    public static final String ExRate_CONVERT_MODE_INDIRECT = "1";

    /**  加载初始化设置信息
     * @param orgIds  组织id集合
     * @param isAr  是否为应收转换
     * @return 组织id与初始化信息的映射
     */
    public static Map<Long,DynamicObject> loadInitInfos(Set<Long> orgIds, boolean isAr) {
        Map<Long,DynamicObject> initInfoMap = new HashMap<Long,DynamicObject>(8);

        QFilter qFilter = new QFilter("org","in", orgIds);
        if (isAr) {
            // 应收初始化单有分类型
            String selectProperties = getInitSelectors() +", policytype.type";
            // Receivable records also load the policy type so that one record per organization can
            // be chosen.
            DynamicObject[] inits = BusinessDataServiceHelper.load("ar_init", selectProperties, new QFilter[]{qFilter});
            for(DynamicObject initInfo:inits) {
                Long orgId = initInfo.getLong("org.id");
                String policytype = initInfo.getString("policytype.type");
                // A master record overwrites any earlier entry, while others only fill an empty
                // slot. For records A (non-master) then B (master), B is kept; for two non-master
                // records the first loaded is kept.
                if("master".equals(policytype)) {
                    initInfoMap.put(orgId, initInfo);
                }else {
                    // 先检查有没有master的政策，没有取第一个
                    initInfoMap.putIfAbsent(orgId, initInfo);
                }
            }
        }else {
            // 应付初始化单没有分类型
            DynamicObject[] inits = BusinessDataServiceHelper.load("ap_init", getInitSelectors(), new QFilter[]{qFilter});
            for(DynamicObject initInfo:inits) {
                // Payable side has no such choice: if several records share an organization, the
                // last one loaded wins.
                initInfoMap.put(initInfo.getLong("org.id"), initInfo);
            }
        }
        return initInfoMap;
    }

    /** 校验组织是否已完成初始化设置，未完成则抛出异常
     * @param org  组织
     * @param orgInitMap  初始化单数据集
     * @param isAr  是否应收转换
     */
    public static void checkOrgInit(DynamicObject org, Map<Long,DynamicObject> orgInitMap, boolean isAr) {
        DynamicObject orgInit = orgInitMap.get(org.getLong("id"));
        // A missing record and a null start date both count as not initialized; the loaded
        // isfinishinit flag is not consulted here.
        boolean isInit = true;
        if(orgInit == null) {
            isInit = false;
        }else {
            // 开始日期为空视为未初始化
            Date startdate = orgInit.getDate("startdate");
            if(startdate == null) {
                isInit = false;
            }
        }
        if(!isInit) {
            ErrorCode notify;
            if(isAr) {
                notify = new ErrorCode("ARAPORGNAME_NOT_SET_2",
                        ResManager.loadKDString("组织:%1$s没有进行应收初始化设置，请到应收应用下先进行结束初始化后再试。",
                                "ARAPORGNAME_NOT_SET_2", "bos-ext-fi", new Object[0]));
            }else {
                notify = new ErrorCode("ARAPORGNAME_NOT_SET_1",
                        ResManager.loadKDString("组织:%1$s没有进行应付初始化设置，请到应付应用下先进行结束初始化后再试。",
                                "ARAPORGNAME_NOT_SET_1", "bos-ext-fi", new Object[0]));
            }

            // The organization's localized name fills the %1$s placeholder of the chosen message.
            throw new KDBizException(notify, new Object[] { org.getLocaleString("name").getLocaleValue() });
        }
    }

    /** 获取需要查询的字段
     * @return String
     */
    private static String getInitSelectors() {
        List<String> selectors = new ArrayList<String>(8);
        selectors.add("id");
        selectors.add("org");
        selectors.add("standardcurrency");
        selectors.add("exratetable");
        selectors.add("isfinishinit");
        selectors.add("startdate");
        selectors.add("currentdate");

        // Yields the comma-joined select string; the receivable path appends policytype.type to
        // it.
        return String.join(",", selectors);
    }

    /**
     *  设置业务日期
     * @param finBill  目标单数据
     * @param init  初始化信息
     * @param rule  转换规则
     */
    public static void setBizDate(DynamicObject finBill, DynamicObject init, ConvertRuleElement rule) {
        // 判断规则是否设置了业务日期
        boolean isSettingForBizDate = BOTPHelper.ruleIsSetting(rule, false, "bizdate");

        // 设置业务日期，若截至日期晚于业务日期，则以截至日期为业务日期
        Date bizdate = finBill.getDate("bizdate");
        // The date is pushed forward only when the conversion rule does not map bizdate. Example:
        // cutoff 10 March and bizdate 5 March gives 10 March; bizdate 12 March is kept.
        if(!isSettingForBizDate) {
            // 获取截至日期，若没有则取开始日期
            Date currentdate = ObjectUtils.isEmpty(init.getDate("currentdate"))?init.getDate("startdate"):init.getDate("currentdate");
            // Requires a non-null bizdate, so a bill without one is handled only by the check
            // below.
            if(currentdate != null && bizdate != null && currentdate.compareTo(bizdate)>0) {
                finBill.set("bizdate", currentdate);
            }
        }
        // Tests the value read before any adjustment, so a bill with no date gets the current
        // time.
        if(bizdate == null) {
            finBill.set("bizdate", new Date());
        }
    }

    /**
     * Base currency is always overwritten, while rate table and rate date are filled only when
     * empty. With isSetting false, quotation and rate are always recomputed; with true, they are
     * recomputed only when the rate is empty or zero, or the quotation is empty or "0".
     */
    public static void setInitValue(DynamicObject finBill, DynamicObject init,boolean isSetting) {
        //设置基准币种
        DynamicObject basecurrency = init.getDynamicObject("standardcurrency");
        finBill.set("basecurrency", basecurrency);

        //设置汇率表
        if(ObjectUtils.isEmpty(finBill.get("exratetable"))) {
            finBill.set("exratetable", init.getDynamicObject("exratetable"));
        }

        //设置汇率日期
        if(ObjectUtils.isEmpty(finBill.get("exratedate"))) {
            finBill.set("exratedate", new Date());
        }

        long srcCurrencyId = finBill.getLong("currency.id");//原币币ID
        String quotation = finBill.getString("quotation");//汇率报价方式
        BigDecimal exchangerate = finBill.getBigDecimal("exchangerate");//汇率

        //设置币别汇率等信息
        if(!isSetting || ObjectUtils.isEmpty(exchangerate)|| BigDecimal.ZERO.compareTo(exchangerate)==0
                || ObjectUtils.isEmpty(quotation)|| quotation.equals("0")) {
            long destCurrencyId = basecurrency.getLong("id");//目标币ID

            // Same source and base currency needs no lookup: quotation "0" and rate 1.
            if(srcCurrencyId == destCurrencyId) {
                finBill.set("quotation", "0");
                finBill.set("exchangerate", BigDecimal.valueOf(1));
            }else {
                // 设置汇率、报价方式
                QuotationHelper quotationHelper = new QuotationHelper();
                // Looks up by the bill's rate table and rate date, which were filled above when
                // empty; item1 is the quotation, item2 the rate.
                Tuple<String, BigDecimal> tuple = quotationHelper.getExchangeRateMap(finBill.getLong("exratetable.id"),
                        srcCurrencyId, destCurrencyId, finBill.getDate("exratedate"));
                // A quotation other than empty or "0" is kept even when the rate is refreshed.
                if(ObjectUtils.isEmpty(quotation)|| quotation.equals("0")) {
                    finBill.set("quotation", tuple.item1);
                }
                // Example: isSetting true, rate 0, quotation "1" leaves the quotation as "1" and
                // writes only the looked-up rate.
                if(!isSetting || ObjectUtils.isEmpty(exchangerate)|| BigDecimal.ZERO.compareTo(exchangerate)==0) {
                    finBill.set("exchangerate", tuple.item2);
                }
            }
        }
    }

}
