/*
 * Static lookups over platform base data for settlement and payment bills: an exchange rate
 * between two currencies, the default enabled settlement type, a record's internal company, the
 * country, province and city of a bank branch, settlement-type category tests and picture paths.
 * Every method reads through BusinessDataServiceHelper or BaseDataServiceHelper and keeps no
 * state, so calls can be made in any order. The address lookup runs in two steps: the string
 * overload finds the bd_bebank record by number and hands it to the DynamicObject overload, which
 * reloads it before walking the admin-division hierarchy.
 */
package kd.bos.ext.fi.botp.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.botp.info.AdminDivision;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

public class BaseDataHelper {

    /**
     * Settlement category codes compared against the settlementtype field; isSettleTypeDraft
     * accepts exactly these four values.
     */
    public static final String SETTLECATE_COMMERCE = "5";
    public static final String SETTLECATE_BANK = "6";
    public static final String SETTLECATE_PROM = "1";
    public static final String SETTLECATE_CHECK = "2";

    /**
     * Returns the pair (quote type, rate), where quote type is "0" unless the rate service reports
     * quoteType true, and then it is "1". A missing or zero currency id, or equal ids, returns
     * ("0", 1) without any lookup; for example, source 7 and target 7 give ("0", 1). A null or
     * zero table id is replaced by the organisation's exchange rate table before the query.
     */
    public static Pair<String, BigDecimal> getExchangeRateByTable(Long sourceCurrencyId, Long targetCurrencyId,
                                                                  Long orgId, Date exratedate, Long exchangeRateTableId) {
        BigDecimal exchangeRate = BigDecimal.ONE;
        String quteType = "0";
        if (sourceCurrencyId == null || sourceCurrencyId == 0 || targetCurrencyId == null || targetCurrencyId == 0
                || sourceCurrencyId.equals(targetCurrencyId)) {
            return Pair.of(quteType, exchangeRate);

        }

        if (sourceCurrencyId.longValue() == targetCurrencyId.longValue()) {
            return Pair.of(quteType, exchangeRate);

        }
        // 未指定汇率表时取组织的汇率表
        if (CasHelper.isEmpty(exchangeRateTableId) || exchangeRateTableId == 0) {
            DynamicObject exrateTableObj = SystemStatusCtrolHelper.getExrateTable(orgId);
            exchangeRateTableId = exrateTableObj.getLong("id");
        }

        // Map values are read defensively: an absent exchangeRate keeps the rate at 1, and an
        // absent or false quoteType keeps "0".
        Map<String, Object> exchangeRateMap = BaseDataServiceHelper.getExchangeRateMap(sourceCurrencyId, targetCurrencyId,
                exchangeRateTableId, exratedate);
        Object qt = exchangeRateMap.get("quoteType");
        Object er = exchangeRateMap.get("exchangeRate");
        if (qt != null && (Boolean) qt) {//间接汇率
            quteType = "1";
        }
        if (er != null) {
            exchangeRate = (BigDecimal) er;
        }
        return Pair.of(quteType, exchangeRate);
    }

    // 查询默认结算方式
    public static DynamicObject getDefaultSettleType() {
        // Both conditions must hold, so a default record that is disabled is not returned; only
        // the listed fields are loaded for callers to read.
        QFilter[] filters = new QFilter[]{new QFilter("isdefault", "=", "1"), new QFilter("enable", "=", 1)};
        return BusinessDataServiceHelper.loadSingle("bd_settlementtype", "id, name, number, ispaythroughbe, settlementtype",
                filters);
    }

    // 取内部业务单元
    public static DynamicObject getInternalOrg(DynamicObject basedata) {
        if (basedata == null) {
            return null;
        }

        String entity = basedata.getDataEntityType().getName();
        // Reloads by primary key with only internal_company, so the caller's object need not have
        // that field loaded; a record that cannot be found yields null.
        basedata = BusinessDataServiceHelper.loadSingleFromCache(basedata.getPkValue(), entity, "internal_company");
        if (basedata == null) {
            return null;
        }
        return basedata.getDynamicObject("internal_company");
    }

    // 根据行政区域组返回 国家 省 市

    public static AdminDivision getAdminDivision(String beBankNumber) {
        QFilter[] filters = new QFilter[]{new QFilter("number", "=", beBankNumber)};
        // Loads both city and basedatafield1 because the other overload reads whichever of the two
        // the bank entity type declares.
        DynamicObject beBank = BusinessDataServiceHelper.loadSingle("bd_bebank", "name,city,basedatafield1", filters);
        return getAdminDivision(beBank);
    }

    public static AdminDivision getAdminDivision(DynamicObject beBank) {
        if (beBank == null) {
            return null;
        }
        // Reloads the bank record so the city property is present even when the caller passed a
        // partially loaded object.
        beBank = BusinessDataServiceHelper.loadSingleFromCache(beBank.getPkValue(), beBank.getDataEntityType().getName());

        String province = null;
        String city = null;
        DynamicObject adminDivision = null;

        // Prefers the city property and falls back to basedatafield1; an entity type declaring
        // neither makes the method throw a RuntimeException.
        IDataEntityProperty cityProp = beBank.getDataEntityType().getProperties().get("city");
        if (cityProp == null) {
            cityProp = beBank.getDataEntityType().getProperties().get("basedatafield1");
            if (cityProp == null) {
                throw new RuntimeException(ResManager.loadKDString("既没有city,也没有basedatafield1,你到底要闹哪样儿！！！",
                        "BaseDataHelper_0", "fi-cas-common", new Object[0]));
            }
            adminDivision = beBank.getDynamicObject("basedatafield1");
        } else {
            adminDivision = beBank.getDynamicObject("city");
        }

        // A bank with no admin division gives null rather than an AdminDivision with empty fields.
        if (adminDivision == null) {
            return null;
        }
        adminDivision = BusinessDataServiceHelper.loadSingleFromCache(adminDivision.getLong("id"), "bd_admindivision");
        DynamicObject country = adminDivision.getDynamicObject("country");

        // The level decides where province and city come from. Level 1 is itself the province.
        // Level 2 is a city whose parent is the province. Level 3 sits below a city, so its parent
        // is loaded to read the city name and that parent's parent name as province. Any other
        // level leaves both values null, but country is still set.
        int level = adminDivision.getInt("level");
        if (level == 1) {
            province = adminDivision.getString("name");
        } else if (level == 2) {
            province = adminDivision.getString("parent.name");
            city = adminDivision.getString("name");
        } else if (level == 3) {
            DynamicObject city2 = BusinessDataServiceHelper.loadSingle(adminDivision.getLong("parent.id"), "bd_admindivision",
                    "id, name, level, iscity, basedatafield.id, basedatafield.name, parent.id, parent.name,country");
            province = city2.getString("parent.name");
            city = city2.getString("name");
        }

        AdminDivision adminDivision2 = new AdminDivision();
        adminDivision2.setCountry(country);
        adminDivision2.setProvince(province);
        adminDivision2.setCity(city);
        return adminDivision2;
    }

    public static boolean isSettleTypeCash(DynamicObject settleType) {
        if (settleType == null) {
            return false;
        }
        // Each settlement test reads the settlementtype code, and a null settlement type is never
        // cash, draft or virtual.
        return "0".equals(settleType.getString("settlementtype"));
    }

    public static boolean isSettleTypeDraft(DynamicObject settleType) {
        if (settleType == null) {
            return false;
        }
        return "5".equals(settleType.getString("settlementtype")) || "6".equals(settleType.getString("settlementtype")) || "1".equals(settleType.getString("settlementtype"))
                || "2".equals(settleType.getString("settlementtype"));
    }

    public static boolean isSettleTypeVirtual(DynamicObject settleType) {
        if (settleType == null) {
            return false;
        }
        return "14".equals(settleType.getString("settlementtype"));
    }

    /**
     * Only supplier, customer and bos_user records are read; any other type, an empty id or an
     * empty picturefield gives null.
     */
    public static String getPictureUrl(Long basedataId, String basedataType) {
        if (CasHelper.isEmpty(basedataId)) {
            return null;
        }

        if ("bd_supplier".equals(basedataType) || "bd_customer".equals(basedataType)) {
            DynamicObject baseData = BusinessDataServiceHelper.loadSingle(basedataId, basedataType, "picturefield");
            if (baseData != null && !CasHelper.isEmpty(baseData.get("picturefield"))) {
                return (String) baseData.get("picturefield");
            }
        } else if ("bos_user".equals(basedataType)) {
            DynamicObject user = BusinessDataServiceHelper.loadSingle(basedataId, basedataType, "picturefield");
            if (user != null && !CasHelper.isEmpty(user.get("picturefield"))) {
                return (String) user.get("picturefield");
            }
        }

        return null;
    }

}
