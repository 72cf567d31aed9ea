/*
 * Reads one organisation's application parameter from the parameter cache and returns it as text
 * through toString, or null when it is not set.
 */
package kd.bos.ext.tmc.utils.commitToBe.helper;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 应用参数
 */
public class ParameterHelper {

    private ParameterHelper() {
    }

    /**
     * 组织的应用参数的文本值，未设置时为 null
     */
    public static String getAppStringParameter(String appId, long orgId, String key) {
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(appId, orgId), key);
        return value == null ? null : value.toString();
    }
}
