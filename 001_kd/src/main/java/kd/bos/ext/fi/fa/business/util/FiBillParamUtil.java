/*
 * Reads configured parameter rows from the fa_billparam entity and converts their stored value to
 * typed results. Both lookups build one filter from the parameter key, cloud id and app id and
 * require the enable flag to be true. They then AND each caller filter onto it before loading
 * through the platform's cached loaders. queryOne feeds getStringValue, which every typed getter
 * calls with returnTag false before parsing the text, while query returns all matching rows.
 * Missing or disabled configuration yields null, except in getBooleanValue, which yields false.
 */
package kd.bos.ext.fi.fa.business.util;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fa.business.constants.FaBillParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * @Description: 单据参数读取工具类
 */
public class FiBillParamUtil {

    /**
     * Shared static logger; both lookups write an error entry when nothing matches.
     */
    private static Log log = LogFactory.getLog(FiBillParamUtil.class);

    /**
     * 根据三级结构获取单条参数信息。
     * 
     * @param cloudId
     *            @Notnull 云ID
     * @param appId
     *            @Notnull 应用ID
     * @param paramKey
     *            @Notnull 参数key
     * @param customFilters
     *            自定义条件，如账簿、经济业务等。
     * @return 返回查询到的参数信息，未查到返回null。
     */
    public static DynamicObject queryOne(String cloudId, String appId, String paramKey,
        List<QFilter> customFilters) {
        // Any of the three keys being null or empty aborts with a business exception before any
        // query runs; customFilters may be null or empty.
        if (StringUtils.isEmpty(paramKey) || StringUtils.isEmpty(cloudId)
            || StringUtils.isEmpty(appId)) {
            throw new KDBizException(ResManager.loadKDString("云ID、应用ID、参数key都不能为空。",
                "FiBillParamUtil_0", "bos-ext-fi"));
        }
        // Conditions are combined with AND: for example key X, cloud C and app A match only
        // enabled rows where all three are equal, further narrowed by each custom filter such as a
        // book condition.
        QFilter filter = new QFilter(FaBillParam.PARAM, QCP.equals, paramKey);
        filter.and(FaBillParam.BIZCLOUD, QCP.equals, cloudId);
        filter.and(FaBillParam.BIZAPP, QCP.equals, appId);
        filter.and(FaBillParam.ENABLE, QCP.equals, true);
        if (CollectionUtils.isNotEmpty(customFilters)) {
            for (QFilter customFilter : customFilters) {
                filter.and(customFilter);
            }
        }
        // Selects id, value, the tag field, description, enable and syspre; unlike query it leaves
        // out org, depreuse and entity.
        DynamicObject paramObj = BusinessDataServiceHelper.loadSingleFromCache(FaBillParam.ENTITYNAME,
            BillUtil.comma(FaBillParam.ID, FaBillParam.VALUE, "value_tag",
                FaBillParam.DESCRIPTION, FaBillParam.ENABLE, FaBillParam.SYSPRE),
            new QFilter[] {filter});
        // A miss is logged at error level and returned as null rather than thrown, so callers must
        // handle null.
        if (paramObj == null) {
            log.error("根据cloudId[{}]、appId[{}]、paramKey[{}]、customFilters[{}]未找到fa_billparam数据或配置已被禁用！",
                cloudId, appId, paramKey, customFilters);
            return null;
        }
        return paramObj;
    }

    /**
     * 根据三级结构获取参数信息，多条时全部返回，未查到返回null。
     */
    public static DynamicObjectCollection query(String cloudId, String appId, String paramKey,
        List<QFilter> customFilters) {
        // Same key checks and filter as queryOne; the two must be kept in step when the matching
        // rules change.
        if (StringUtils.isEmpty(paramKey) || StringUtils.isEmpty(cloudId)
            || StringUtils.isEmpty(appId)) {
            throw new KDBizException(ResManager.loadKDString("云ID、应用ID、参数key都不能为空。",
                "FiBillParamUtil_0", "bos-ext-fi"));
        }
        QFilter filter = new QFilter(FaBillParam.PARAM, QCP.equals, paramKey);
        filter.and(FaBillParam.BIZCLOUD, QCP.equals, cloudId);
        filter.and(FaBillParam.BIZAPP, QCP.equals, appId);
        filter.and(FaBillParam.ENABLE, QCP.equals, true);
        if (CollectionUtils.isNotEmpty(customFilters)) {
            for (QFilter customFilter : customFilters) {
                filter.and(customFilter);
            }
        }
        String selectFields =
            BillUtil.comma(FaBillParam.ID, FaBillParam.ORG, FaBillParam.DEPREUSE, FaBillParam.ENTITY,
                FaBillParam.VALUE, "value_tag", FaBillParam.DESCRIPTION, FaBillParam.ENABLE,
                FaBillParam.SYSPRE);
        // The loader returns rows keyed by primary key; only the rows are copied into a new
        // collection and the keys are dropped.
        Map<Object, DynamicObject> paramObjsMap = BusinessDataServiceHelper
            .loadFromCache(FaBillParam.ENTITYNAME, selectFields, new QFilter[] {filter});
        DynamicObjectCollection paramObjs = new DynamicObjectCollection();
        paramObjs.addAll(paramObjsMap.values());
        // An empty result becomes null, never an empty collection.
        if (CollectionUtils.isEmpty(paramObjs)) {
            log.error("根据cloudId[{}]、appId[{}]、paramKey[{}]、customFilters[{}]未找到fa_billparam数据或配置已被禁用！",
                new Object[] {cloudId, appId, paramKey, customFilters});
            return null;
        }
        return paramObjs;
    }

    /**
     * 获取单据配置参数的String字段值
     * 
     * @param cloudId
     *            云ID
     * @param appId
     *            应用ID
     * @param paramKey
     *            参数key
     * @param customFilters
     *            自定义filter集合
     * @param returnTag
     *            返回的是表达式还是实际值，true=>表达式，false=>实际值
     * @return 返回表达式或实际值
     */
    public static String getStringValue(String cloudId, String appId, String paramKey,
        List<QFilter> customFilters, boolean returnTag) {
        DynamicObject paramObj = queryOne(cloudId, appId, paramKey, customFilters);
        // returnTag picks the column: true reads value_tag, false reads value; a missing row gives
        // null for both.
        return paramObj == null ? null
            : paramObj.getString(returnTag ? "value_tag" : FaBillParam.VALUE);
    }

    /**
     * 获取单据配置参数的Integer字段值
     * 
     * @param cloudId
     *            云ID
     * @param appId
     *            应用ID
     * @param paramKey
     *            参数key
     * @param customFilters
     *            自定义filter集合
     * @return 返回实际值，未配置返回null
     */
    public static Integer getIntegerValue(String cloudId, String appId, String paramKey,
        List<QFilter> customFilters) {
        String valueStr = getStringValue(cloudId, appId, paramKey, customFilters, false);
        // Null or empty text gives null; text that is not an integer, such as "1.5", makes
        // parseInt throw NumberFormatException.
        return StringUtils.isEmpty(valueStr) ? null : Integer.parseInt(valueStr);
    }

    /**
     * 获取单据配置参数的Long字段值
     * 
     * @param cloudId
     *            云ID
     * @param appId
     *            应用ID
     * @param paramKey
     *            参数key
     * @param customFilter
     *            自定义filter集合
     * @return 返回实际值，未配置返回null
     */
    public static Long getLongValue(String cloudId, String appId, String paramKey,
        List<QFilter> customFilter) {
        String valueStr = getStringValue(cloudId, appId, paramKey, customFilter, false);
        // Same rule as getIntegerValue but with Long range: "3000000000" parses here but would
        // overflow in getIntegerValue.
        return StringUtils.isEmpty(valueStr) ? null : Long.parseLong(valueStr);
    }

    /**
     * 获取单据配置参数的Boolean字段值
     * 
     * @param cloudId
     *            云ID
     * @param appId
     *            应用ID
     * @param paramKey
     *            参数key
     * @param customFilter
     *            自定义filter集合
     * @return 返回实际值，未配置返回false
     */
    public static boolean getBooleanValue(String cloudId, String appId, String paramKey,
        List<QFilter> customFilter) {
        String valueStr = getStringValue(cloudId, appId, paramKey, customFilter, false);
        // Empty text gives false, so a missing row and a stored false look the same; any text
        // other than "true" in any letter case also gives false, for example "yes" gives false.
        return StringUtils.isEmpty(valueStr) ? false : Boolean.parseBoolean(valueStr);
    }

    /**
     * 获取单据配置参数的BigDecimal字段值
     * 
     * @param cloudId
     *            云ID
     * @param appId
     *            应用ID
     * @param paramKey
     *            参数key
     * @param customFilter
     *            自定义filter集合
     * @return 返回实际值，未配置返回null
     */
    public static BigDecimal getBigDecimalValue(String cloudId, String appId, String paramKey,
        List<QFilter> customFilter) {
        String valueStr = getStringValue(cloudId, appId, paramKey, customFilter, false);
        // Empty text gives null; non-numeric text makes the BigDecimal constructor throw
        // NumberFormatException, and "1.50" keeps its scale of 2.
        return StringUtils.isEmpty(valueStr) ? null : new BigDecimal(valueStr);
    }

    /**
     * 获取单据配置多选参数的List<String>字段值。以逗号分隔的参数如："A,B,C" => ["A","B","C"]
     * 
     * @param cloudId
     *            云ID
     * @param appId
     *            应用ID
     * @param paramKey
     *            参数key
     * @param customFilter
     *            自定义filter集合
     * @return 返回实际值，未配置返回null
     */
    public static List<String> getListValue(String cloudId, String appId, String paramKey,
        List<QFilter> customFilter) {
        String valueStr = getStringValue(cloudId, appId, paramKey, customFilter, false);
        // split(",") keeps spaces and drops trailing empty pieces: "A, B,," gives ["A", " B"],
        // while a leading comma as in ",A" gives ["", "A"].
        return StringUtils.isEmpty(valueStr) ? null
            : Arrays.stream(valueStr.split(",")).collect(Collectors.toList());
    }

}
