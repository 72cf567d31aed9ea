/*
 * Tests RuleValidateUtil's checks on rule conditions, results, default results, rosters, decision
 * tables, targets and rule test conditions. Valid input is expected to give an empty message list.
 * Faulty input is expected to give its messages in a fixed order, so the lists are compared whole.
 */
package kd.bos.ext.hr.ruleengine.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class RuleValidateUtilTest {

    /**
     * Builds condition JSON with the given items and expression. The expression list always names
     * T01 and T02, so a T03 in the expression has no entry.
     */
    private static String condition(String conditions, String express) {
        return "{'conditionList':[" + conditions + "],'conditionExpressList':[{'name':'T01'},{'name':'T02'}],"
                + "'conditionExpressStr':'" + express + "'}";
    }

    /**
     * A complete number condition: parameter, operator, value type and value are all present.
     */
    private static final String AGE = "{'name':'T01','param':'p.age','paramType':'number','operators':'>','valueType':'2','value':'18'}";

    /**
     * A date condition with an operator but no value type or value, which still passes in the
     * valid test.
     */
    private static final String HIRED = "{'name':'T02','param':'p.hiredate','paramType':'date','operators':'0m'}";

    @Test
    void validRulesDecisionTablesAndRostersPass() {
        assertTrue(RuleValidateUtil.validCondition(condition(AGE + "," + HIRED, "( T01 and T02 ) or T01")).getMsgList().isEmpty());
        // Empty text with the flag true gives no messages.
        assertTrue(RuleValidateUtil.validCondition("", true).getMsgList().isEmpty());
        assertTrue(RuleValidateUtil.validRuleResult("{'resultList':[{'param':'r1','paramType':'number','valueType':'2','value':'1.5'}]}")
                .getMsgList().isEmpty());
        assertTrue(RuleValidateUtil.validRosterCondition("{'rosterList':[{'index':0,'param':'p','value':'brm_1'}]}").getMsgList().isEmpty());
        // The second row uses the is_null operator with no value and is still expected to pass.
        String table = "{'tableHead':{'conditionParams':[{'index':1,'name':'age','opt':{'value':'>'}}],'resultParams':[{'index':1,'name':'grade'}]},"
                + "'tableBody':[{'conditionValue':{'c1':{'value':'30','type':'number'}},'resultValue':{'r1':{'value':'A'}}},"
                + "{'conditionValue':{'c1':{'opt':'is_null'}},'resultValue':{'r1':{'value':'B'}}}]}";
        assertTrue(RuleValidateUtil.validDecisionTable(table).getMsgList().isEmpty());
        assertTrue(RuleValidateUtil.validTarget(condition(AGE, "T01"), "number", "10", "0").getMsgList().isEmpty());
    }

    @Test
    void eachFaultOfAConditionHasItsMessage() {
        assertEquals(Collections.singletonList("请配置条件部分"), RuleValidateUtil.validCondition("{'conditionList':[]}").getMsgList());
        // Has no param, and its value has eleven decimal places where ten is the limit.
        String faulty = "{'name':'T02','paramType':'number','operators':'=','valueType':'2','value':'1.12345678901'}";
        // Messages come item by item first, then the expression checks in the order shown: general
        // expression error, unknown T03, invalid character x, unmatched brackets.
        assertEquals(Arrays.asList("请配置条件T02的参数", "条件T02的值的小数位数最多10位", "条件逻辑表达式配置错误",
                "获取条件T03失败，请删除后重新配置", "条件逻辑表达式中存在无效字符x", "条件逻辑表达式的括号个数不匹配"),
                RuleValidateUtil.validCondition(condition(faulty, "( T02 and T03 x")).getMsgList());
        // A condition with only name and param lacks operator, value type and value, reported in
        // that order.
        assertEquals(Arrays.asList("请配置条件T01的比较符", "请配置条件T01的值类型", "请配置条件T01的值"),
                RuleValidateUtil.validCondition(condition("{'name':'T01','param':'p'}", "T01")).getMsgList());
    }

    @Test
    void eachFaultOfResultsTablesRostersAndTargetsHasItsMessage() {
        assertEquals(Arrays.asList("第2条默认结果的参数重复", "第2条默认结果的值必须是数字", "请配置第3条默认结果的参数",
                "请配置第3条默认结果的值"), RuleValidateUtil.validDefaultResult("{'resultList':[{'param':'r','value':'1'},"
                + "{'param':'r','paramType':'number','valueType':'2','value':'x'},{}]}").getMsgList());
        assertEquals(Collections.singletonList("请配置特殊名单结果"), RuleValidateUtil.validRosterResult(null).getMsgList());
        // The head's condition param has neither name nor operator, and no result params are set.
        // Row 1's value is beyond the long range and row 1 has no result. The empty row 2 lacks
        // both condition and result.
        assertEquals(Arrays.asList("请配置第1个条件参数名称", "请配置第1个条件参数比较符", "请配置条件结果",
                "第1个规则条件(年龄)的值范围必须位于-9223372036854775808 ~ 9223372036854775807之间", "请配置第1个规则的结果",
                "请配置第2个规则的条件", "请配置第2个规则的结果"),
                RuleValidateUtil.validDecisionTable("{'tableHead':{'conditionParams':[{'index':1}]},'tableBody':["
                        + "{'conditionValue':{'c1':{'value':'99999999999999999999','type':'number','displayCondition':'年龄'}}},{}]}").getMsgList());
        assertEquals(Arrays.asList("请配置特殊名单第1个条件的参数", "请配置特殊名单第1个条件的值"),
                RuleValidateUtil.validRosterCondition("{'rosterList':[{'index':0,'value':' '}]}").getMsgList());
        assertEquals(Arrays.asList("请配置条件部分", "结果的值必须是数字", "请配置否则部分"),
                RuleValidateUtil.validTarget(null, "number", "a", "").getMsgList());
        // Only the second item's value "b" is not a number, so the message names item 2.
        assertEquals(Collections.singletonList("第2个规则条件的值必须是数字"), RuleValidateUtil.validRuleTestCondition(
                "[{'type':'number','value':'1'},{'type':'number','value':'b'}]").getMsgList());
    }
}
