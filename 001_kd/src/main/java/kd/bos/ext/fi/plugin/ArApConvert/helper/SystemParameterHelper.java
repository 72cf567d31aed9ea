/*
 * Reads accounting-view application parameters from the system parameter cache, using the
 * receivable app id or the payable app id depending on a flag. The batch method fetches every
 * org's parameters in one cache call and keeps only the requested keys for each org. The
 * single-key batch method flattens that result to one value per org. isPlanSettle reads one
 * parameter for one org through getAppParameter and compares it with the string "2".
 */
package kd.bos.ext.fi.plugin.ArApConvert.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class SystemParameterHelper {

    public static final String AP_APPID = "+HKZHSKFXOX";

    public static final String AR_APPID = "/BBRH+122=39";

    /**
     * 批量获取财务云系统参数
     *
     * @param isAr
     * @param orgIds
     * @param paramKey
     * @return <orgId , Object>
     */
    public static Map<Long, Object> batchGetAppParameter(Boolean isAr, List<Long> orgIds, String paramKey) {
        Map<Long, Map<String, Object>> orgParamMap = batchGetAppParameters(isAr, orgIds, paramKey);
        Map<Long, Object> orgMap = new HashMap<>(orgParamMap.size());
        for (Map.Entry<Long, Map<String, Object>> entry : orgParamMap.entrySet()) {
            // The value is null when the key has no value for that org. Orgs skipped by the batch
            // method get no entry here at all.
            orgMap.put(entry.getKey(), entry.getValue().get(paramKey));
        }
        return orgMap;
    }

    /**
     * 批量获取财务云系统参数s
     *
     * @param isAr
     * @param orgIds
     * @param paramKey
     * @return <orgId, {<paramkey,paramvalue>}>
     */
    public static Map<Long, Map<String, Object>> batchGetAppParameters(Boolean isAr, List<Long> orgIds, String... paramKey) {
        AppParam appParam = new AppParam();
        // 参数隔离类型,参数ID,组织ID
        appParam.setAppId(isAr ? AR_APPID : AP_APPID);
        appParam.setViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
        // 批量取缓存中的系统参数
        Map<String, Map<String, Object>> systemParams = SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(appParam, orgIds);
        Map<Long, Map<String, Object>> orgParamMap = new HashMap<>(systemParams.size());
        // When the cache returns nothing, the result is an empty map rather than one entry per
        // org.
        if (ObjectUtils.isEmpty(systemParams)) return orgParamMap;
        for (Long orgId : orgIds) {
            // The cache result is keyed by the org id as a string, so the Long is converted before
            // lookup. Orgs without parameters are left out of the result.
            Map<String, Object> allParamsMap = systemParams.get(orgId.toString());
            if (ObjectUtils.isEmpty(allParamsMap)) continue;
            Map<String, Object> params = new HashMap<>(paramKey.length);
            for (String keyItem : paramKey) {
                // A requested key that the org lacks is still put into the map, with a null value.
                params.put(keyItem, allParamsMap.get(keyItem));
            }
            orgParamMap.put(orgId, params);
        }
        return orgParamMap;
    }

    public static boolean isPlanSettle(long orgId, boolean isAr){
        Object settleModel = getAppParameter(isAr ? AR_APPID: AP_APPID, orgId, isAr ? "ar_003" : "ap_003");
        // Calling equals on the literal means a null or non-string parameter value gives false.
        return "2".equals(settleModel);
    }

    public static Object getAppParameter(String app, Long orgId, String paramKey) {
        // 参数隔离类型,参数ID,组织ID
        AppParam appParam = new AppParam(app, orgId);
        appParam.setViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, paramKey);
    }
}
