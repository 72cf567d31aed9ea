// Stand-in for the Kingdee platform's OpBizRuleSetServiceHelper: which operations of a bill run a business rule,
// kept by bill type and rule (getOpBizRuleSet reads them back).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OpBizRuleSetServiceHelper {

    private static final Map<String, List<String>> SETS = new ConcurrentHashMap<>();

    public static void saveOpBizRuleSet(String entityNumber, String bizRuleId, List<String> opKeys) {
        SETS.put(entityNumber + "/" + bizRuleId, new ArrayList<>(opKeys));
    }

    public static List<String> getOpBizRuleSet(String entityNumber, String bizRuleId) {
        return SETS.get(entityNumber + "/" + bizRuleId);
    }

    public static void deleteOpBizRuleSet(String entityNumber, String bizRuleId) {
        saveOpBizRuleSet(entityNumber, bizRuleId, new java.util.ArrayList<>());
    }
}
