/*
 * Tests the operation plug-in that holds back an operation on bills with unconfirmed suspected
 * repeats. Each test seeds SuspectHost, sets the fcs parameter suspectconfirmstyle, and builds a
 * bos_list view whose PAY bill list selects bill 11; submit() runs beforeDoOperation for a submit.
 * With unconfirmed suspects the operation is cancelled and a confirmation opens: a floating
 * fcs_suspectconfirm_f7 for the simple style, or fcs_suspectconfirm in a new tab for the detail
 * style. The close callback re-invokes the operation with isCheck when the form was confirmed, and
 * invokes nothing when it was closed with a bill left unconfirmed. A record whose suspect bills
 * are all deleted is removed and no longer stops the operation.
 */
package kd.bos.ext.tmc.plugin;

import static kd.bos.ext.tmc.plugin.SuspectHost.PAY;
import static kd.bos.ext.tmc.plugin.SuspectHost.REC;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.param.AppParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

class SuspectRepeatCtrlPluginTest {

    private FormView list;
    private SuspectRepeatCtrlPlugin plugin;

    @BeforeEach
    void openList() {
        SuspectHost.reset();
        // The simple style is the default for every test; the detail test overrides it before
        // submitting.
        SystemParamServiceHelper.setAppParameter(new AppParam("fcs", 0L), "suspectconfirmstyle", "simple");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_list");
        list = new FormView(parameter);
        BillList billList = new BillList("billlistap");
        billList.setEntityId(PAY);
        billList.setSelectedRows(new ListSelectedRowCollection());
        billList.getSelectedRows().add(new ListSelectedRow(11L));
        list.addControl(billList);
        plugin = new SuspectRepeatCtrlPlugin();
        plugin.setView(list);
    }

    /** The user submits bill 11 from the list. */
    private BeforeDoOperationEventArgs submit() {
        FormOperate operate = new FormOperate();
        operate.setView(list);
        Map<String, Object> meta = new HashMap<>();
        meta.put("key", "submit");
        // Both the key and the type are submit, and the confirmation's executeOperate must carry
        // this key.
        meta.put("type", "submit");
        operate.initialize(meta);
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(operate);
        plugin.beforeDoOperation(args);
        return args;
    }

    @Test
    void aBillWithUnconfirmedSuspectsWaitsForTheConfirmationThenGoesOn() {
        // Bill 11 has the unconfirmed record 801, so the submit is cancelled.
        assertTrue(submit().isCancel());

        FormShowParameter confirm = list.getShownForms().get(0);
        assertEquals("fcs_suspectconfirm_f7", confirm.getFormId());
        assertEquals(ShowType.Floating, confirm.getOpenStyle().getShowType());
        // billid here is a set holding 11, taken from the list's selected rows.
        assertEquals(Collections.singleton(11L), confirm.getCustomParam("billid"));
        assertEquals("submit", confirm.getCustomParam("executeOperate"));

        // The action id showConfirmFormCallBack and the JSON result decide the outcome: operate
        // confirm with an empty notConfirmBilllIds list re-invokes the submit.
        plugin.closedCallBack(new ClosedCallBackEvent(list, "showConfirmFormCallBack",
            "{\"executeOperate\":\"submit\",\"operate\":\"confirm\",\"notConfirmBilllIds\":[]}"));
        assertEquals(Collections.singletonList("submit"), list.getInvokedOperations());
        // The re-invoked submit carries the option variable isCheck as the string true.
        assertEquals("true", list.getInvokedOption("submit").getVariableValue("isCheck"));
    }

    @Test
    void theDetailStyleOpensTheFullPageAndABillLeftUnconfirmedIsNotSubmitted() {
        SystemParamServiceHelper.setAppParameter(new AppParam("fcs", 0L), "suspectconfirmstyle", "detail");
        submit();
        assertEquals("fcs_suspectconfirm", list.getShownForms().get(0).getFormId());
        assertEquals(ShowType.MainNewTabPage, list.getShownForms().get(0).getOpenStyle().getShowType());

        // With operate close and bill 11 listed in notConfirmBilllIds, no operation is invoked.
        plugin.closedCallBack(new ClosedCallBackEvent(list, "showConfirmFormCallBack",
            "{\"executeOperate\":\"submit\",\"operate\":\"close\",\"notConfirmBilllIds\":[11]}"));
        assertTrue(list.getInvokedOperations().isEmpty());
    }

    @Test
    void suspectsWhoseBillsAreGoneNoLongerStopTheOperation() {
        // Deleting 12 and 21 leaves record 801 with no existing suspect bill.
        DataStore.delete(PAY, new QFilter("id", "=", 12L).toArray());
        DataStore.delete(REC, new QFilter("id", "=", 21L).toArray());

        assertFalse(submit().isCancel());
        assertTrue(list.getShownForms().isEmpty());
        // Record 801, the only record seeded by reset, is deleted from the store, so nothing
        // remains.
        assertTrue(DataStore.select("fcs_suspectbill", null).isEmpty());
    }

    @Test
    void anotherSuspectRecordOfTheBillStaysWhenOneRecordsBillsAreGone() {
        // Record 803 of bill 11 names 13, which stays in the store.
        SuspectHost.suspect(803L, 11L, "日期", 13L);
        DataStore.delete(PAY, new QFilter("id", "=", 12L).toArray());
        DataStore.delete(REC, new QFilter("id", "=", 21L).toArray());

        assertTrue(submit().isCancel());
        // Record 801 is removed and 803 is kept, so one record remains and it still cancels the
        // submit.
        assertEquals(1, DataStore.select("fcs_suspectbill", null).size());
    }
}
