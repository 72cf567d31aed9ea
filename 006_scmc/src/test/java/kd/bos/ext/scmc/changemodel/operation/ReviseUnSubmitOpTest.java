/*
 * Checks that the client revise-unsubmit operation, with no marker or edit in place, succeeds and
 * passes the opened bill under its own key to the server operation.
 */
package kd.bos.ext.scmc.changemodel.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.ext.scmc.changemodel.ChangeModelHost;
import kd.bos.mvc.bill.BillView;

class ReviseUnSubmitOpTest {

    @Test
    void itHandsTheBillToTheServerOperation() {
        ChangeModelHost.reset();
        Object pk = ChangeModelHost.saveBill("PO-1", "B2", 1).getPkValue();
        ReviseUnSubmitOp op = new ReviseUnSubmitOp();
        BillView view = ReviseSaveOpTest.open(op, "reviseunsubmit", pk);

        assertTrue(op.invoke().isSuccess());
        ReviseSaveOpTest.calledWith("reviseunsubmit", view);
        // The view still holds the same bill after the call.
        assertEquals(pk, view.getModel().getDataEntity().getPkValue());
    }
}
