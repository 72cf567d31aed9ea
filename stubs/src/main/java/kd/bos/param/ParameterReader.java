// Stand-in for the Kingdee platform's ParameterReader: the public parameters of an entity (null when none).
// The host holds them: setBillParameter is the stand-in's setter, no platform call.
package kd.bos.param;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ParameterReader {

    private static final Map<String, Map<String, Object>> PARAMS = new ConcurrentHashMap<>();

    public static void setBillParameter(String entityNumber, Map<String, Object> params) {
        PARAMS.put(entityNumber, params);
    }

    public static Map<String, Object> loadBillParameterObjectFromCache(String entityNumber) {
        return PARAMS.get(entityNumber);
    }
}
