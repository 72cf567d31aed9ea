/*
 * Checks the suspect-repeat action on pay bills 1, 2 and 3000000000. suspect stores an unconfirmed
 * fcs_suspectbill record for one bill, with its control type and the suspected bill's number,
 * linked to a set whose landingop names pay and submit. errors runs the action and joins the
 * refusals as pk:message. A control record and a landing record give different messages, and an
 * operation outside landingop refuses nothing. With isCheck set, only the ids in
 * notConfirmBilllIds are refused.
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

class SuspectRepeatCtrlActionTest {

    private BillEntityType type;

    @BeforeEach
    void setUp() {
        BizRuleHost.reset();
        type = BizRuleHost.billType("cas_paybill");
    }

    /** A suspect-repeat record of a bill (ctrltype control or landing), not confirmed, for the operations pay and submit. */
    private void suspect(long billId, String ctrlType, String suspectBillNo) {
        // landingop names pay and submit, so the audit run below gives no error.
        DynamicObject set = BizRuleHost.stored("fcs_suspectset", "landingop", ",pay,submit");
        DynamicObject record = BizRuleHost.stored("fcs_suspectbill", "billid", billId, "billno", "FK-" + billId,
                "ctrltype", ctrlType, "confirm", false, "suspectset", set);
        DynamicObject entry = new DynamicObject(record.getDynamicObjectCollection("suspectentry").getDynamicObjectType());
        entry.set("suspectbillentity", BizRuleHost.stored("bos_entityobject", "id", "cas_paybill", "name", "付款单"));
        entry.set("suspectbillno", suspectBillNo);
        record.getDynamicObjectCollection("suspectentry").add(entry);
        DataStore.save(new DynamicObject[]{record});
    }

    private String errors(String opKey, OperateOption option) {
        BizRuleHost.Run run = BizRuleHost.run(new SuspectRepeatCtrlAction(), type, opKey, option,
                BizRuleHost.bill(type, 1L, "FK-1"), BizRuleHost.bill(type, 2L, "FK-2"), BizRuleHost.bill(type, 3000000000L, "FK-3"));
        return run.errors.stream().map(e -> e.getPkValue() + ":" + e.getMessage()).collect(Collectors.joining(";"));
    }

    @Test
    void controlledAndLandedSuspectRepeatsAreRefusedForTheirOperations() {
        suspect(1L, "control", "FK-9");
        suspect(2L, "landing", "FK-8");

        // Record 1 is of type control and record 2 of type landing; each message names its
        // suspected bill, and the control message ends with a line break.
        assertEquals("1:存在疑似重复：【FK-1】 与付款单（FK-9）\n;"
                + "2:没绑定插件时提示：存在疑似重复：【FK-2】 与付款单（FK-8），请人工到【疑似重复确认】列表进行批量确认（或绑定表单插件进行确认）",
                errors("pay", OperateOption.create()));
        assertEquals("", errors("audit", OperateOption.create()));
    }

    @Test
    void aConfirmingFormAsksOnlyForTheBillsNotConfirmed() {
        suspect(2L, "landing", "FK-8");
        OperateOption option = OperateOption.create();
        option.setVariableValue("isCheck", "true");
        // ids as the platform hands them: beyond int, so the JSON list holds longs
        option.setVariableValue("notConfirmBilllIds", "[3000000000]");

        // With isCheck set, bill 2's landing record gives no error; only the listed unconfirmed id
        // is refused.
        assertEquals("3000000000:存在重复未进行确认", errors("pay", option));
    }
}
