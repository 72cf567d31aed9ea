// Stand-in for the Kingdee platform's CodeRuleServiceHelper: numbering rules by entity (setCodeRule: the host's
// setter); a number is the rule's prefix and a serial per entity. An entity with no rule gets its own number
// as prefix.
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final Map<String, CodeRuleInfo> RULES = new ConcurrentHashMap<>();

    private static final Map<String, AtomicLong> SERIALS = new ConcurrentHashMap<>();

    public static void setCodeRule(CodeRuleInfo codeRule) {
        RULES.put(codeRule.getEntityNumber(), codeRule);
    }

    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId) {
        return RULES.getOrDefault(entityNumber, new CodeRuleInfo(entityNumber, entityNumber + "-"));
    }

    public static String getNumber(CodeRuleInfo codeRule, DynamicObject dataEntity) {
        long serial = SERIALS.computeIfAbsent(codeRule.getEntityNumber(), k -> new AtomicLong()).incrementAndGet();
        return codeRule.getPrefix() + String.format("%06d", serial);
    }
}
