// Stand-in for the Kingdee platform's SystemParamServiceHelper: app parameters by app, view type, org and book.
// The host holds them: setAppParameter is the stand-in's setter, no platform call.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.List;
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

    /** The parameters of each org (by org id text) of the app and view type: every key the host set for it. */
    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrgFromCache(AppParam param, List<Long> orgIds) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (Long orgId : orgIds) {
            String prefix = keyOf(new AppParam(param.getAppId(), param.getViewType(), orgId, param.getActBookId()), "");
            Map<String, Object> params = new HashMap<>();
            for (Map.Entry<String, Object> e : PARAMETERS.entrySet()) {
                if (e.getKey().startsWith(prefix)) {
                    params.put(e.getKey().substring(prefix.length()), e.getValue());
                }
            }
            if (!params.isEmpty()) {
                result.put(orgId.toString(), params);
            }
        }
        return result;
    }

    private static String keyOf(AppParam param, String key) {
        return param.getAppId() + '/' + param.getViewType() + '/' + param.getOrgId() + '/' + param.getActBookId() + '/' + key;
    }
}
