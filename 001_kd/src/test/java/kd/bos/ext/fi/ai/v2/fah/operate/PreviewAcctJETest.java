/*
 * Checks the preview of accounting entries, once from a list and once from an unsaved bill. In the
 * list case the test registers an engine and a handler for previewacctje that runs
 * PreviewAcctJEService with the option it receives. The operation passes the list's page id as
 * previewpageid. The engine stores its preview in the gl app cache under a key built from that
 * page id. The operation then opens fah_subledger with the cached text as its voucher parameter.
 * In the bill case, a bill that was never saved gets a tip and no operation is called.
 */
package kd.bos.ext.fi.ai.v2.fah.operate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.cache.AppCache;
import kd.bos.ext.fi.ai.DapTestHost;
import kd.bos.ext.fi.ai.v2.fah.operation.PreviewAcctJEService;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class PreviewAcctJETest {

    /** The accounting-entry engine: it keeps the preview of the bills for the page its parameter names. */
    public static class PreviewEngine {
        /**
         * Writes under accSys_<page id>_perviewvoucher, with two entries per bill, so two bills
         * give 4; it returns null, which the run treats as no error.
         */
        public String buildXLAAndGL(String billType, Set<Long> billIds, String param) {
            AppCache.get("gl").put("accSys_" + JSON.parseObject(param).getString("previewpageid") + "_perviewvoucher",
                    "{\"entries\":" + billIds.size() * 2 + "}");
            return null;
        }
    }

    @BeforeEach
    void host() {
        DapTestHost.reset();
    }

    @Test
    void theSelectedBillsArePreviewedAsTheirSubledger() {
        long first = DapTestHost.saveBill("AR-001");
        long second = DapTestHost.saveBill("AR-002");
        ListView view = DapTestHost.listView(first, second);
        DispatchServiceHelper.registerService("fi", "ai", "IBuildXLAAndGLService", new PreviewEngine());
        // The handler wraps the checked exception of excute so that the callback can throw it.
        OperationServiceHelper.registerOperation(DapTestHost.BILL, "previewacctje", (ids, objs, option) -> {
            try {
                return DapTestHost.service(new PreviewAcctJEService(), "previewacctje", option).excute(ids);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        // The list operation succeeds when the service run behind it succeeds.
        assertTrue(DapTestHost.operate(new PreviewAcctJE(), view, "previewacctje").invoke().isSuccess());

        OperationServiceHelper.OperateCall call = OperationServiceHelper.getCalls().get(0);
        // The selected ids are passed in selection order.
        assertArrayEquals(new Object[] {first, second}, call.ids);
        assertEquals(view.getPageId(), call.option.getVariableValue("previewpageid"));
        FormShowParameter shown = DapTestHost.lastShown(view);
        assertEquals("fah_subledger", shown.getFormId());
        // The value 4 is two bills times the engine's two entries each.
        assertEquals("{\"entries\":4}", shown.getCustomParam("voucher"));
    }

    @Test
    void aBillNotSavedIsNotPreviewed() {
        // A bill view built only from a show parameter has no saved bill behind it.
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(DapTestHost.BILL);
        parameter.setCaption("财务应收单");
        BillView view = new BillView(parameter);
        PreviewAcctJE operate = new PreviewAcctJE();
        operate.setView(view);
        operate.setEntityId(DapTestHost.BILL);

        assertFalse(operate.invoke().isSuccess());

        // The tip adds the view's caption to its prompt.
        assertEquals("请先保存财务应收单", view.getNotifications("tip").get(0));
        // The refusal happens before any operation is dispatched.
        assertTrue(OperationServiceHelper.getCalls().isEmpty());
    }
}
