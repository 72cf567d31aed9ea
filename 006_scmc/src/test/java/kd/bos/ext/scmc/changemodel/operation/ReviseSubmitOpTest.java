/*
 * Checks the client revise-submit operation. Without the revise marker it only shows a tip. With
 * the marker, a held revise lock and an edit, it calls the server with its option variables, sets
 * the status to B2, disables every tracked field, releases the lock, removes the marker and
 * refreshes the view once.
 */
package kd.bos.ext.scmc.changemodel.operation;

import static kd.bos.ext.scmc.changemodel.ChangeModelHost.BILL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.ext.scmc.changemodel.ChangeModelHost;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.operate.MutexHelper;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.mvc.bill.BillView;

class ReviseSubmitOpTest {

    @Test
    void aRevisedBillIsSubmittedThenLockedAgainstEditing() {
        ChangeModelHost.reset();
        ChangeModelHost.saveChangeModel("remark", "qty");
        Object pk = ChangeModelHost.saveBill("PO-1", "B1", 1).getPkValue();
        ReviseSubmitOp op = new ReviseSubmitOp();
        BillView view = ReviseSaveOpTest.open(op, "revisesubmit", pk);
        view.addControl(new EntryGrid("billentry"));

        assertFalse(op.invoke().isSuccess());
        assertEquals("请先点击“更正”操作，再进行“更正提交”。", view.getNotifications("tip").get(0));

        view.getFormShowParameter().setCustomParam("opkey" + pk, "revise");
        // The revise lock is taken the way revising takes it, so the test can see the submit
        // release it, and the builder collects any message from the lock request.
        MutexHelper.require(view, new MutexLockInfo(pk.toString(), "PO-1", "default_netctrl", BILL, "revise", true,
                null), new StringBuilder());
        view.getModel().setValue("remark", "by air");
        assertTrue(op.invoke().isSuccess());

        OperateOption option = ReviseSaveOpTest.calledWith("revisesubmit", view);
        // isNeedValidStatus travels as the string "false", and changestatus carries the field's
        // own name.
        assertEquals("false", option.getVariableValue("isNeedValidStatus"));
        assertEquals("changestatus", option.getVariableValue("changestatus"));
        assertEquals("B2", view.getModel().getValue("changestatus"));
        // Both fields listed in the change model become read-only after the submit.
        assertFalse(view.isEnable("remark"));
        assertFalse(view.isEnable("qty"));
        assertFalse(MutexHelper.isLocked(BILL, "revise", pk.toString()));
        // The marker is gone, so another revise-submit on this view would be stopped again by the
        // first check.
        assertNull(view.getFormShowParameter().getCustomParam("opkey" + pk));
        assertEquals(1, view.getViewUpdated());
    }
}
