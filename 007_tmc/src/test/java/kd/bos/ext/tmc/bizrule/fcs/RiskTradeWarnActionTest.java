/*
 * Checks that the risk action refuses a bill whose stored fcs_errordata record has a rule with
 * control model errorcontrol, naming its risk types in the message. A record that only warns
 * passes, and so does a bill with no record. errorData stores one record per bill, with one entry
 * per type name, each holding a single rule of the given model.
 */
package kd.bos.ext.tmc.bizrule.fcs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.ext.tmc.bizrule.BizRuleHost;
import kd.bos.orm.DataStore;

class RiskTradeWarnActionTest {

    @BeforeEach
    void reset() {
        BizRuleHost.reset();
    }

    /** The big-data analysis' record of a bill: its risk types, each with the control model of its rules. */
    private void errorData(long billId, String billNo, String controlModel, String... typeNames) {
        DynamicObject data = BizRuleHost.stored("fcs_errordata", "billid", billId, "billno", billNo);
        for (String typeName : typeNames) {
            DynamicObject entry = new DynamicObject(data.getDynamicObjectCollection("entry").getDynamicObjectType());
            entry.set("typename", typeName);
            DynamicObject rule = new DynamicObject(entry.getDynamicObjectCollection("subentry").getDynamicObjectType());
            rule.set("controlmodel", controlModel);
            entry.getDynamicObjectCollection("subentry").add(rule);
            data.getDynamicObjectCollection("entry").add(entry);
        }
        DataStore.save(new DynamicObject[]{data});
    }

    @Test
    void aBillWhoseRiskIsStrictlyControlledIsRefusedAndAWarnedOnePasses() {
        BillEntityType type = BizRuleHost.billType("cas_paybill");
        // FK-1 has two types, both strictly controlled, so the message joins them with 、 in entry
        // order.
        errorData(1L, "FK-1", "errorcontrol", "大额异常", "夜间交易");
        errorData(2L, "FK-2", "warn", "大额异常");

        BizRuleHost.Run run = BizRuleHost.run(new RiskTradeWarnAction(), type, "pay", OperateOption.create(),
                BizRuleHost.bill(type, 1L, "FK-1"), BizRuleHost.bill(type, 2L, "FK-2"), BizRuleHost.bill(type, 3L, "FK-3"));

        // Only bill 1 appears, because bill 2 is only warned and bill 3 has no record.
        assertEquals("1:单据编号【FK-1】疑似存在大额异常、夜间交易，禁止业务流转，请查看大数据分析详情。",
                run.errors.stream().map(e -> e.getPkValue() + ":" + e.getMessage()).collect(Collectors.joining(";")));
    }
}
