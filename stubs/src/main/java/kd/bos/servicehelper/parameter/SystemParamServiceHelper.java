// Stand-in for the Kingdee platform's SystemParamServiceHelper: app parameters by app, view type, org and book.
// The host holds them: setAppParameter is the stand-in's setter, no platform call.
package kd.bos.servicehelper.parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {

    private static final Map<String, Object> PARAMETERS = new ConcurrentHashMap<>();

    public static void setAppParameter(AppParam param, String key, Object value) {
        PARAMETERS.put(keyOf(param, key), value);
    }

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        return PARAMETERS.get(keyOf(param, key));
    }

    private static String keyOf(AppParam param, String key) {
        return param.getAppId() + '/' + param.getViewType() + '/' + param.getOrgId() + '/' + param.getActBookId() + '/' + key;
    }
}
