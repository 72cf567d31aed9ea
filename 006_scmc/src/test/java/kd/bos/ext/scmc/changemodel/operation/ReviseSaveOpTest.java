/*
 * Drives the client-side revise-save operation on a bill view through its two refusals and then
 * its success. Two helpers are also used by the other operation tests: open builds a view with the
 * operation attached, and calledWith reads back the first server call recorded. The order the
 * operation needs shows in the test. The page must carry the revise marker for this bill, the
 * model must have changed, and only then is the server operation called, after which revisevalid
 * is invoked on the view.
 */
package kd.bos.ext.scmc.changemodel.operation;

import static kd.bos.ext.scmc.changemodel.ChangeModelHost.BILL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.ext.scmc.changemodel.ChangeModelHost;
import kd.bos.mvc.bill.BillView;
import kd.bos.service.operation.OperationServiceImpl;

class ReviseSaveOpTest {

    /** A bill view of the bill with the operation (its key) on it; no server calls yet. */
    static BillView open(DefaultEntityOperate op, String key, Object pk) {
        // Recorded server calls are cleared first, so get(0) in calledWith sees the first call
        // made after the view was opened and not one left by an earlier test.
        OperationServiceImpl.reset();
        BillView view = ChangeContentOpTest.billView(BILL, pk, op);
        // The operation learns its key only from this map, and calledWith compares the recorded
        // key against the same string.
        op.initialize(Collections.singletonMap("key", key));
        return view;
    }

    /** The option the server operation was called with, after checking it went with the key and the bill. */
    static OperateOption calledWith(String key, BillView view) {
        // Each recorded call is an array of the operation key, the bills passed and the
        // OperateOption, in the order the three indexes below read it.
        Object[] call = OperationServiceImpl.getCalls().get(0);
        assertEquals(key, call[0]);
        assertEquals(view.getModel().getDataEntity().getPkValue(), ((DynamicObject[]) call[1])[0].getPkValue());
        return (OperateOption) call[2];
    }

    @Test
    void aChangedBillUnderRevisionIsSavedWithTheSchemeFieldsThenMadeValid() {
        ChangeModelHost.reset();
        ChangeModelHost.saveChangeModel("remark");
        ChangeModelHost.setOnChangeModel("updatetype", "save");
        ChangeModelHost.setOnChangeModel("customparameter_tag", "[{\"name\":\"changestatus\",\"val\":\"xstatus\"}]");
        Map<String, Object> validOp = new HashMap<>();
        validOp.put("key", "revisevalid");
        validOp.put("type", "revisevalid");
        // revisevalid is registered as an operation of the bill type so the view can invoke it
        // once the save succeeds.
        EntityMetadataCache.registerDataEntityOperate(BILL, validOp);
        Object pk = ChangeModelHost.saveBill("PO-1", "B1", 1).getPkValue();
        ReviseSaveOp op = new ReviseSaveOp();
        BillView view = open(op, "revisesave", pk);

        // First refusal: the show parameter holds no opkey marker for this bill yet, so only a tip
        // is shown.
        assertFalse(op.invoke().isSuccess());
        assertEquals("请先点击“更正”操作，再进行“更正保存”。", view.getNotifications("tip").get(0));
        // The marker key is "opkey" followed by the primary key, so each bill opened from the same
        // parent carries its own marker.
        view.getFormShowParameter().setCustomParam("opkey" + pk, "revise");
        assertFalse(op.invoke().isSuccess());
        assertEquals("数据未发生改变，无需重复“更正保存”。", view.getNotifications("tip").get(1));
        assertTrue(OperationServiceImpl.getCalls().isEmpty());

        view.getModel().setValue("remark", "by air");
        assertTrue(op.invoke().isSuccess());
        OperateOption option = calledWith("revisesave", view);
        assertEquals("xstatus", option.getVariableValue("changestatus"));
        // The version variable carries the field's own name as its value.
        assertEquals("version", option.getVariableValue("version"));
        // A successful save shows no success notification, and the only follow-up is revisevalid
        // invoked on the view.
        assertTrue(view.getNotifications("success").isEmpty());
        assertEquals(Collections.singletonList("revisevalid"), view.getInvokedOperations());
    }
}
