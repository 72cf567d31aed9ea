/*
 * Checks the list-control action on pay bills of one org. pandaList stores a list, W or B in
 * menuprop, with payee names and one scheme for cas_paybill on pay. The scheme matches the bill's
 * payee to menuname exactly, uses control scheme Y or R, and marks ispanda and pandatip. payBill
 * stores a bill with both marks cleared. A refused bill shows up in run.errors with the list
 * number in its message, and the marks are read back from storage. The tests cover a black list, a
 * white list that refuses the rest, and a scheme condition on a reference field.
 */
package kd.bos.ext.tmc.bizrule.fbd.pandalist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.ext.tmc.bizrule.BizRuleHost;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class PandaListCtrlActionTest {

    private BillEntityType type;

    private DynamicObject org;

    @BeforeEach
    void setUp() {
        BizRuleHost.reset();
        type = BizRuleHost.billType("cas_paybill");
        // Sets org as the main org field; each bill and the list's createorg point to the same
        // stored org.
        type.setMainOrg("org");
        org = BizRuleHost.stored("bos_org", "id", 100L, "number", "ORG1");
    }

    /** A list of the org (W white, B black) with one scheme for pay, matching the payee to the names exactly. */
    private DynamicObject pandaList(String menuProp, String controlScheme, String... names) {
        DynamicObject list = BizRuleHost.stored("fbd_pandamenu", "number", "PL01", "menuprop", menuProp,
                "createorg", org, "enable", true);
        for (String name : names) {
            DynamicObject row = new DynamicObject(list.getDynamicObjectCollection("menuentry").getDynamicObjectType());
            row.set("menuname", name);
            list.getDynamicObjectCollection("menuentry").add(row);
        }
        DynamicObject scheme = new DynamicObject(list.getDynamicObjectCollection("schemeentry").getDynamicObjectType());
        scheme.set("bizbill", BizRuleHost.stored("bos_entityobject", "id", "cas_paybill", "number", "cas_paybill"));
        scheme.set("schemename", "S1");
        // billcheck names only pay between commas, which is why the save run in the second test
        // refuses nothing.
        scheme.set("billcheck", ",pay,");
        scheme.set("billmatchfield", "payee");
        scheme.set("menumatchfield", "menuname");
        // E is the exact match named in the method's comment: payee ACME matches the name ACME but
        // not Good Co.
        scheme.set("matchway", "E");
        scheme.set("scheme", controlScheme);
        scheme.set("billmatchidfield", "ispanda");
        scheme.set("billnotifyfield", "pandatip");
        scheme.set("matchtip", "payee on list");
        list.getDynamicObjectCollection("schemeentry").add(scheme);
        // Returns the saved list so a test can change its scheme row and save it again.
        return DataStore.save(new DynamicObject[]{list})[0];
    }

    private DynamicObject payBill(long id, String payee) {
        DynamicObject bill = BizRuleHost.bill(type, id, "FK-" + id);
        bill.set("org", org);
        bill.set("payee", payee);
        bill.set("ispanda", false);
        bill.set("pandatip", "");
        // Saved so that the action's marks on ispanda and pandatip can be read back with
        // loadSingle.
        return DataStore.save(new DynamicObject[]{bill})[0];
    }

    private String refusedBills(BizRuleHost.Run run) {
        // Joins each error as pk:message with a semicolon, giving an empty string when no bill is
        // refused.
        return run.errors.stream().map(e -> e.getPkValue() + ":" + e.getMessage()).collect(Collectors.joining(";"));
    }

    @Test
    void aPayeeOnTheBlackListIsRefusedAndMarkedOnTheStoredBill() {
        pandaList("B", "Y", "ACME");

        BizRuleHost.Run run = BizRuleHost.run(new PandaListCtrlAction(), type, "pay", OperateOption.create(),
                payBill(1L, "ACME"), payBill(2L, "Good Co"));

        // Only bill 1, payee ACME, is on the black list; bill 2 passes and keeps ispanda false.
        assertEquals("1:该操作已经被黑白名单管控，黑白名单编码：PL01。", refusedBills(run));
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(1L, "cas_paybill");
        assertTrue(stored.getBoolean("ispanda"));
        assertEquals("payee on list", stored.getString("pandatip"));
        assertEquals(false, BusinessDataServiceHelper.loadSingle(2L, "cas_paybill").getBoolean("ispanda"));
    }

    @Test
    void aWhiteListThatRefusesTheRestLetsOnlyItsPayeesPassAndOtherOperationsAreFree() {
        pandaList("W", "R", "Good Co");

        BizRuleHost.Run pay = BizRuleHost.run(new PandaListCtrlAction(), type, "pay", OperateOption.create(),
                payBill(1L, "ACME"), payBill(2L, "Good Co"));
        BizRuleHost.Run save = BizRuleHost.run(new PandaListCtrlAction(), type, "save", OperateOption.create(),
                payBill(3L, "ACME"));

        // The white list with scheme R reverses this: ACME is not listed and is refused, while
        // Good Co is listed and passes.
        assertEquals("1:该操作已经被黑白名单管控，黑白名单编码：PL01。", refusedBills(pay));
        assertEquals("", refusedBills(save));
    }

    @Test
    void aSchemeConditionOnAnEmptyReferenceFieldLeavesTheBillOutOfTheScheme() {
        // currency is registered as a basedata property so that the condition can reach
        // currency.number.
        type.registerComplexProperty(new BasedataProp("currency", "bd_currency"));
        DynamicObject cny = BizRuleHost.stored("bd_currency", "number", "CNY");
        DynamicObject list = pandaList("B", "Y", "ACME");
        CRCondition condition = new CRCondition();
        condition.getFilterCondition().getFilterRow().add(new SimpleFilterRow("currency.number", "=", "CNY"));
        list.getDynamicObjectCollection("schemeentry").get(0).set("billconditionval_tag", SerializationUtils.toJsonString(condition));
        DataStore.save(new DynamicObject[]{list});
        DynamicObject inCny = payBill(2L, "ACME");
        // Set after the first save, so the bill is saved again inside the run call to store its
        // currency.
        inCny.set("currency", cny);

        BizRuleHost.Run run = BizRuleHost.run(new PandaListCtrlAction(), type, "pay", OperateOption.create(),
                payBill(1L, "ACME"), DataStore.save(new DynamicObject[]{inCny})[0]);

        // Bill 1 has no currency, so currency.number = CNY fails and bill 1 stays outside the
        // scheme although its payee is ACME. Only bill 2 is refused.
        assertEquals("2:该操作已经被黑白名单管控，黑白名单编码：PL01。", refusedBills(run));
    }
}
