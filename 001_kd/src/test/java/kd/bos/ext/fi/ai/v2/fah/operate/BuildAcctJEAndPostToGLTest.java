/*
 * Checks the list operation that builds accounting entries and posts them to the general ledger.
 * The shared host method resets the host, recreates the dispatch-rule table and opens a list of
 * two bills belonging to orgs 11 and 12. The event test reuses both host and dispatchRule. The
 * operation needs the bill type to be registered and to have an enabled dispatch rule; when both
 * hold, it opens the parameter form fah_evt_create_param instead of running at once.
 */
package kd.bos.ext.fi.ai.v2.fah.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.ai.DapTestHost;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.list.ListView;

class BuildAcctJEAndPostToGLTest {

    private ListView view;

    /** The host of the engine's list operations: two bills selected, the dispatch rules table. */
    static ListView host() {
        DapTestHost.reset();
        // Dropping and recreating the table gives each test an empty set of rules.
        DB.execute(DBRoute.of("ai"), "drop table if exists t_fah_evt_disp_scheme");
        DB.execute(DBRoute.of("ai"), "create table t_fah_evt_disp_scheme (fid bigint, fsourcebill varchar(50), "
                + "fenable varchar(1))");
        return DapTestHost.listView(DapTestHost.saveBill("AR-001", "org", DapTestHost.org(11L)),
                DapTestHost.saveBill("AR-002", "org", DapTestHost.org(12L)));
    }

    static void dispatchRule() {
        // Inserts one rule, enabled with flag '1', whose source bill is the test bill type.
        DB.execute(DBRoute.of("ai"), "insert into t_fah_evt_disp_scheme values (1, '" + DapTestHost.BILL + "', '1')");
    }

    @BeforeEach
    void setUp() {
        view = host();
    }

    private boolean invoke() {
        // Returns false both when the operation refuses and when it only opens the parameter form.
        return DapTestHost.operate(new BuildAcctJEAndPostToGL(), view, "buildacctjeandposttogl").invoke().isSuccess();
    }

    @Test
    void aBillTypeNotRegisteredOrWithoutDispatchRuleIsRefused() {
        // With neither a registration nor a rule in place, the registration check fails first, and
        // its tip names the bill by caption and number.
        assertFalse(invoke());
        assertEquals("单据类型：财务应收单[ar_finarbill]未进行注册。", view.getNotifications("tip").get(0));

        DapTestHost.register(DapTestHost.BILL);
        assertFalse(invoke());
        // Tips build up on the view, so the second tip is at index 1.
        assertEquals("单据类型：财务应收单[ar_finarbill]未配置事件分流规则。", view.getNotifications("tip").get(1));
        // No form is shown while either check fails.
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    void aRegisteredBillWithItsRuleOpensTheParameters() {
        DapTestHost.register(DapTestHost.BILL);
        dispatchRule();

        // Opening the parameter form still reports no success; the work starts only when that form
        // closes.
        assertFalse(invoke());

        FormShowParameter shown = DapTestHost.lastShown(view);
        assertEquals("fah_evt_create_param", shown.getFormId());
        assertEquals(DapTestHost.BILL, shown.getCustomParam("entityId"));
        assertEquals("buildacctjeandposttogl", shown.getCustomParam("operateKey"));
        // The bill-range choice is hidden, and the flag is passed as the text true.
        assertEquals("true", shown.getCustomParam("hide_bill_range"));
    }
}
