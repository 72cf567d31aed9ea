/*
 * Checks the comparison operators returned for each rule parameter type: their count, their order,
 * which types share a list and the display name of one entry. It also checks that repeated calls
 * return the same map instance, both before and after the request context's language is switched
 * to en_US. A fresh RequestContext must be in place before the first call.
 */
package kd.bos.ext.hr.ruleengine.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.ext.hr.ruleengine.enums.ParamTypeEnum;
import kd.bos.lang.Lang;

class TypeOperatorsUtilTest {

    /**
     * Looks up the type's list under its getValue() key and keeps each entry's "value" in order,
     * so the assertions check order as well as content. A type with no entry gives null, and the
     * stream call then throws a NullPointerException.
     */
    private static List<String> values(Map<String, List<Map<String, String>>> operators, ParamTypeEnum type) {
        return operators.get(type.getValue()).stream().map(opt -> opt.get("value")).collect(Collectors.toList());
    }

    @Test
    void eachParameterTypeListsItsOperatorsCachedByLanguage() {
        RequestContext.set(new RequestContext());
        Map<String, List<Map<String, String>>> operators = TypeOperatorsUtil.getComparisonOperatorsMap();
        // The second call must return the very instance of the first, not just an equal map.
        assertSame(operators, TypeOperatorsUtil.getComparisonOperatorsMap());
        assertEquals(11, operators.size());
        assertEquals(Arrays.asList("=", "!="), values(operators, ParamTypeEnum.BOOLEAN));
        assertEquals(Arrays.asList("=", "!=", "in", "not_in", "is_null", "is_not_null", "contains", "not_contains",
                "starts_with", "ends_with"), values(operators, ParamTypeEnum.STRING));
        assertEquals(27, values(operators, ParamTypeEnum.DATE).size());
        // DYNAMICOBJECT and BASEDATA must offer the same operator values in the same order.
        assertEquals(values(operators, ParamTypeEnum.DYNAMICOBJECT), values(operators, ParamTypeEnum.BASEDATA));
        assertEquals("is_or_is_sub", values(operators, ParamTypeEnum.ADMINORG).get(6));
        assertEquals(Arrays.asList("mul_equal", "mul_not_equal", "is_null", "is_not_null"),
                values(operators, ParamTypeEnum.MUL_ENUM));
        // The display "name" is read under the language of the fresh context from above, before it
        // is switched.
        assertEquals("包含任一", operators.get(ParamTypeEnum.MUL_ADMINORG.getValue()).get(0).get("name"));

        // The language is switched on the context already set, so the next call runs under en_US
        // in the same thread.
        RequestContext.get().setLang(Lang.en_US);
        Map<String, List<Map<String, String>>> english = TypeOperatorsUtil.getComparisonOperatorsMap();
        assertSame(english, TypeOperatorsUtil.getComparisonOperatorsMap());
        // The NUMBER operator values must match those of the first map; only the display names may
        // depend on the language.
        assertEquals(values(operators, ParamTypeEnum.NUMBER), values(english, ParamTypeEnum.NUMBER));
    }
}
