/*
 * Tests the plug-in that, after the queryreceipt operation, looks up electronic receipts through a
 * dispatched service and opens them. The host registers ViewReceipt under the names tmc, bei and
 * viewreceipt. The plug-in sends it the entity id and the set of bill ids, gets back receipt ids
 * per bill, asks for one address covering all the receipts, and shows bos_printpreview on the
 * parent page. A single bill form whose bill has no receipts instead gets a tip notification and
 * opens no address.
 */
package kd.bos.ext.tmc.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.DispatchServiceHelper;

class ElecReceiptQueryPluginTest {

    /** The e-receipt service of the bank interface app (bei): receipts of bills 11 (901, 902), none of 12. */
    public static class ViewReceipt {
        /**
         * Returns the same map for any input: bill 11 maps to receipts 901 and 902, and bill 12
         * maps to an empty set, so only bill 11 contributes receipts.
         */
        public Map<Long, Set<Long>> getReceiptIdByIds(String formId, Set<Long> ids) {
            Map<Long, Set<Long>> receipts = new HashMap<>();
            receipts.put(11L, new HashSet<>(Arrays.asList(901L, 902L)));
            receipts.put(12L, new HashSet<>());
            return receipts;
        }

        public String getReceiptPdfUrl(String pageId, Object[] receiptIds) {
            // Sorting makes the address independent of set iteration order, so the test can expect
            // [901, 902] exactly. The caller's array is sorted in place.
            Arrays.sort(receiptIds);
            return "http://127.0.0.1/receipts?ids=" + Arrays.toString(receiptIds);
        }
    }

    @BeforeEach
    void host() {
        DispatchServiceHelper.reset();
        DispatchServiceHelper.registerService("tmc", "bei", "viewreceipt", new ViewReceipt());
    }

    private static FormShowParameter show(String formId, FormView parent, FormView root) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // Parent and root page ids stay null for top-level views. The list gets parent cas_home
        // and root bos_portal so the preview can land on cas_home.
        parameter.setParentPageId(parent == null ? null : parent.getPageId());
        parameter.setRootPageId(root == null ? null : root.getPageId());
        return parameter;
    }

    private static void queryReceipt(FormView view) {
        ElecReceiptQueryPlugin plugin = new ElecReceiptQueryPlugin();
        plugin.setView(view);
        // The operation result passed in is null; the key queryreceipt alone is what the plug-in
        // reacts to.
        plugin.afterDoOperation(new AfterDoOperationEventArgs(view, "queryreceipt", null));
    }

    @Test
    void theReceiptsOfTheSelectedBillsOpenInAPreviewOnTheParentPage() {
        FormView main = new FormView(show("bos_portal", null, null));
        FormView parent = new FormView(show("cas_home", null, main));
        ListView list = new ListView(show("bos_list", parent, main));
        BillList billList = new BillList("billlistap");
        billList.setEntityId("cas_paybill");
        billList.setSelectedRows(new ListSelectedRowCollection());
        billList.getSelectedRows().add(new ListSelectedRow(11L));
        billList.getSelectedRows().add(new ListSelectedRow(12L));
        list.addControl(billList);
        queryReceipt(list);

        // The parameters of the first dispatched call must be the bill list's entity id followed
        // by the set of selected ids, 11 and 12.
        assertEquals(Arrays.asList("cas_paybill", new HashSet<>(Arrays.asList(11L, 12L))),
            Arrays.asList(DispatchServiceHelper.getCalls().get(0).params));
        FormShowParameter preview = parent.getShownForms().get(0);
        assertEquals("bos_printpreview", preview.getFormId());
        assertEquals(ShowType.MainNewTabPage, preview.getOpenStyle().getShowType());
        // Only 901 and 902 appear because bill 12's set is empty, and the sort in getReceiptPdfUrl
        // fixes their order.
        assertEquals("http://127.0.0.1/receipts?ids=[901, 902]", preview.getCustomParam("src"));
        // The list sends exactly one form action, and it goes to the parent, the page the preview
        // was shown on.
        assertEquals(Collections.singletonList(parent), list.getFormActionsSent());
    }

    @Test
    void aBillWithoutReceiptsIsToldSo() {
        FormView bill = new FormView(show("cas_paybill", null, null));
        // A bill form has no bill list, so the bill queried is the model's id, 12, for which
        // ViewReceipt returns no receipts.
        bill.getModel().setValue("id", 12L);
        queryReceipt(bill);

        assertEquals(Collections.singletonList("暂无关联的电子回单。"), bill.getNotifications("tip"));
        assertTrue(bill.getOpenedUrls().isEmpty());
    }
}
