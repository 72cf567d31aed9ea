/*
 * Checks that the revise-save server service writes the edited field to storage, stamps a changer
 * and a change date on the stored bill, and records one change log whose snapshot and type are
 * asserted.
 */
package kd.bos.ext.scmc.changemodel.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.scmc.changemodel.ChangeModelHost;
import kd.bos.ext.scmc.changemodel.ChangeModelHost.BillChangeService;

class ReviseSaveOpServiceTest {

    @Test
    void theRevisedBillIsSavedWithItsChangerAndDateAndLogged() throws Exception {
        // The argument names the field the change model tracks, and the returned service collects
        // every change log in its logs list, which the last assertions read.
        BillChangeService changes = ChangeModelHost.startHost("remark");
        DynamicObject bill = ChangeModelHost.saveBill("PO-1", "B1", 1);
        bill.set("remark", "by air");

        ChangeModelHost.run(new ReviseSaveOpService(), "revisesave", bill);

        DynamicObject saved = ChangeModelHost.stored(bill.getPkValue());
        assertEquals("by air", saved.getString("remark"));
        assertEquals(1001L, saved.getLong("changer"));
        assertNotNull(saved.getDate("changedate"));
        Object[] log = changes.logs.get(0);
        // The first element of the log entry is a bill with no remark, unlike the saved bill, so
        // the log keeps the state from before the edit, and its third element is the log type.
        assertNull(((DynamicObject) log[0]).getString("remark"));
        assertEquals("save", log[2]);
    }
}
