/*
 * Checks that the client revise-valid operation refuses a bill with no change log, without calling
 * the server. Once a log exists for the bill, the operation calls the server and refreshes the
 * view.
 */
package kd.bos.ext.scmc.changemodel.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.ext.scmc.changemodel.ChangeModelHost;
import kd.bos.mvc.bill.BillView;
import kd.bos.service.operation.OperationServiceImpl;

class ReviseValidOpTest {

    @Test
    void aBillIsMadeValidOnlyOnceItWasRevisedSaved() {
        ChangeModelHost.reset();
        ChangeModelHost.saveChangeModel("remark");
        Object pk = ChangeModelHost.saveBill("PO-1", "C", 1).getPkValue();
        ReviseValidOp op = new ReviseValidOp();
        BillView view = ReviseSaveOpTest.open(op, "revisevalid", pk);

        assertFalse(op.invoke().isSuccess());
        assertEquals("请先进行“更正保存”。", view.getNotifications("tip").get(0));
        // The refusal happens on the client, since no server call was recorded.
        assertTrue(OperationServiceImpl.getCalls().isEmpty());

        // A stored change log for the bill is what lets the second invoke through.
        ChangeModelHost.saveLog(pk, 1, "B1", "/0/remark");
        assertTrue(op.invoke().isSuccess());
        assertEquals("changer", ReviseSaveOpTest.calledWith("revisevalid", view).getVariableValue("changer"));
        // After validation the remark control gets "l" set to "52", the same value
        // ReviseFormPluginTest expects for a bill shown as valid.
        assertEquals("52", view.getControlMetadata("remark").get("l"));
        assertEquals(1, view.getViewUpdated());
    }
}
