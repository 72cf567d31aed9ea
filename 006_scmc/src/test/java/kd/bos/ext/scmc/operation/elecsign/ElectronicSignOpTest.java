/*
 * Checks ElectronicSignOp on a sales contract list. It loads the single selected bill, asks the
 * signing service's beforeInvoke whether the bill may be signed, and then calls doInvoke. When the
 * setting's signop is B, the result message is opened as a URL and not shown; otherwise nothing
 * opens and the message is shown. Several selected bills or a refusal from beforeInvoke end in a
 * tip and an unsuccessful result.
 */
package kd.bos.ext.scmc.operation.elecsign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ElectronicSignOpTest {

    /** The contract cloud's signing service: a bill must have its number to be signed; hand signing answers a url. */
    public static class ElectronicSignService4Bos {
        /**
         * Refuses, with the number-missing message, a bill whose billno is null.
         */
        public OperationResult beforeInvoke(Map<String, Object> params) {
            OperationResult result = new OperationResult();
            result.setSuccess(((DynamicObject) params.get("bill")).getString("billno") != null);
            result.setMessage(result.isSuccess() ? null : "合同编号为空，不能签署。");
            return result;
        }

        public OperationResult doInvoke(Map<String, Object> params) {
            OperationResult result = new OperationResult();
            result.setSuccess(true);
            result.setMessage("https://sign.example/" + ((DynamicObject) params.get("bill")).getString("billno"));
            return result;
        }
    }

    private ElectronicSignOp op;

    private ListView view;

    @BeforeEach
    void createTheOperationOnAList() {
        DispatchServiceHelper.reset();
        DispatchServiceHelper.registerService("mpscmm", "mscon", "ElectronicSignService4Bos", new ElectronicSignService4Bos());
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("conm_salcontract");
        view = new ListView(parameter);
        // Every test starts with an operation that signs by hand.
        create("B");
    }

    /** The operation on the list, signing the way its setting names (B: by hand). */
    private void create(String signop) {
        op = new ElectronicSignOp();
        Map<String, Object> opMeta = new HashMap<>();
        opMeta.put("parameter", Collections.singletonMap("parameter",
                "{\"settingparam\":{\"signop\":\"" + signop + "\",\"displaytype\":\"A\"}}"));
        op.initialize(opMeta);
        op.setEntityId("conm_salcontract");
        op.setView(view);
    }

    /**
     * Saves one contract per number and replaces the operation's selection with them; earlier
     * bills stay saved.
     */
    private void select(String... billnos) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (String billno : billnos) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("conm_salcontract");
            bill.set("billno", billno);
            SaveServiceHelper.save(new DynamicObject[]{bill});
            rows.add(new ListSelectedRow(bill.getPkValue()));
        }
        op.setListSelectedData(rows);
    }

    @Test
    void theSelectedBillIsSignedByHandInTheSigningPage() {
        select("XS-1");

        OperationResult result = op.invoke();

        assertTrue(result.isSuccess());
        assertFalse(result.isShowMessage());
        // When signing by hand, the message of doInvoke is opened as the page URL.
        assertEquals("https://sign.example/XS-1", view.getOpenedUrls().get(0));
        // The second recorded call is doInvoke, and its parameter map carries the signop setting
        // and the loaded bill.
        Map<?, ?> params = (Map<?, ?>) DispatchServiceHelper.getCalls().get(1).params[0];
        assertEquals("B", params.get("signop"));
        assertEquals("XS-1", ((DynamicObject) params.get("bill")).getString("billno"));
    }

    @Test
    void aSignatureNotByHandOpensNoPage() {
        // Signop A is not by hand.
        create("A");
        select("XS-1");

        OperationResult result = op.invoke();

        assertTrue(result.isSuccess());
        // When not signing by hand, the result message is shown instead of being opened.
        assertTrue(result.isShowMessage());
        assertTrue(view.getOpenedUrls().isEmpty());
    }

    @Test
    void anOperationWithoutParameterSignsTheBill() {
        op = new ElectronicSignOp();
        // The operation has no key, and its parameter is empty text.
        op.initialize(Collections.singletonMap("parameter", Collections.singletonMap("parameter", "")));
        op.setEntityId("conm_salcontract");
        op.setView(view);
        select("XS-1");

        assertTrue(op.invoke().isSuccess());
        // With no setting at all, the operation still passes the service check and reaches
        // doInvoke.
        assertEquals("doInvoke", DispatchServiceHelper.getCalls().get(1).methodName);
    }

    @Test
    void severalBillsOrOneTheServiceRefusesAreNotSigned() {
        // Two selected bills are refused before signing, with a tip.
        select("XS-1", "XS-2");
        assertFalse(op.invoke().isSuccess());
        assertEquals("不支持批量操作。", view.getNotifications("tip").get(0));

        // One bill with no number is refused by beforeInvoke, and its message becomes the second
        // tip.
        select((String) null);
        assertFalse(op.invoke().isSuccess());
        assertEquals("合同编号为空，不能签署。", view.getNotifications("tip").get(1));
        // Neither refusal opened a page.
        assertTrue(view.getOpenedUrls().isEmpty());
    }
}
