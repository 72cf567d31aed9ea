/*
 * Tests the client generate-voucher operation on a list with two saved bills, both selected. The
 * mode parameter and the bill registration decide whether the operation opens the accounting-entry
 * parameter form or the create-mode dialog, or stops at the licence tip. The test also checks how
 * the dialog's answer is passed back to the view.
 */
package kd.bos.ext.fi.ai.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.ai.DapTestHost;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.DispatchServiceHelper;

class BuildVoucherTest {

    private long first;

    private long second;

    private ListView view;

    @BeforeEach
    void host() {
        DapTestHost.reset();
        first = DapTestHost.saveBill("AR-001");
        second = DapTestHost.saveBill("AR-002");
        view = DapTestHost.listView(first, second);
    }

    /**
     * Returns only the success flag; every test expects false, because the operation stops to show
     * a form or a tip.
     */
    private boolean invoke() {
        return DapTestHost.operate(new BuildVoucher(), view, "generatevoucher").invoke().isSuccess();
    }

    @Test
    void aRegisteredBillGoesToTheAccountingEntryParameters() {
        // With mode 2 and a registered bill, the parameter form is expected to receive the entity,
        // the operation key and the list's page id, and to hide tips.
        DapTestHost.setMode("2");
        DapTestHost.register(DapTestHost.BILL);

        assertFalse(invoke());

        FormShowParameter shown = DapTestHost.lastShown(view);
        assertEquals("fah_evt_create_param", shown.getFormId());
        assertEquals(DapTestHost.BILL, shown.getCustomParam("entityId"));
        assertEquals("generatevoucher", shown.getCustomParam("operateKey"));
        assertEquals(view.getPageId(), shown.getCustomParam("pageId"));
        assertEquals("true", shown.getCustomParam("hide_tips"));
    }

    @Test
    void theOptionModeAsksHowToCreateAndTheAnswerInvokesTheOperationAgain() {
        // With mode 3, the expected form is the create-mode dialog for the bill type.
        DapTestHost.setMode("3");
        DapTestHost.register(DapTestHost.BILL);

        assertFalse(invoke());
        FormShowParameter shown = DapTestHost.lastShown(view);
        assertEquals("fah_create_mode", shown.getFormId());
        assertEquals(DapTestHost.BILL, shown.getCustomParam("entityId"));

        // The dialog's answer is JSON that carries the page id, the chosen create_mode and the
        // operation key.
        Map<String, String> answer = new HashMap<>();
        answer.put("pageId", view.getPageId());
        answer.put("create_mode", "1");
        answer.put("operateKey", "generatevoucher");
        // A new BuildVoucher instance handles the callback, so the answer alone must be enough to
        // find the view and invoke the operation again with create_mode in its option.
        new BuildVoucher().closedCallBack(new ClosedCallBackEvent(this, "fah_create_mode",
                com.alibaba.fastjson.JSON.toJSONString(answer)));
        assertEquals("1", view.getInvokedOption("generatevoucher").getVariableValue("create_mode"));
    }

    @Test
    void theVoucherPathStopsAtTheLicenceCheck() {
        // With mode 0 and no registration, no form opens, the licence tip is shown and no service
        // is dispatched.
        DapTestHost.setMode("0");

        assertFalse(invoke());

        assertTrue(view.getShownForms().isEmpty());
        assertEquals("没有财务会计专业分组许可，请联系管理员。", view.getNotifications("tip").get(0));
        assertTrue(DispatchServiceHelper.getCalls().isEmpty());
    }
}
