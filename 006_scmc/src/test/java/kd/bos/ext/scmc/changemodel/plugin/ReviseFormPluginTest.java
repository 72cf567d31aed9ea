/*
 * Tests the revise form plugin as a bill opens from a list page. When the list page cache carries
 * an isRevise flag for the bill, beforeBindData does several things. It takes the revise lock,
 * enables and colours the tracked field, hides revise and shows revisesave, sets status B1 without
 * marking the model dirty, and consumes the flag. Afterwards beforeClosed releases the lock.
 * Without the flag, the bill is shown as valid and the opkey marker is removed.
 */
package kd.bos.ext.scmc.changemodel.plugin;

import static kd.bos.ext.scmc.changemodel.ChangeModelHost.BILL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.ext.scmc.changemodel.ChangeModelHost;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;

class ReviseFormPluginTest {

    /**
     * Primary key of the stored C bill, created afresh before every test.
     */
    private Object pk;
    /**
     * The list page acts as the parent page, and its page cache is where the isRevise flag lives.
     */
    private FormView list;

    @BeforeEach
    void openTheListOfABillUnderRevision() {
        ChangeModelHost.reset();
        ChangeModelHost.saveChangeModel("remark");
        pk = ChangeModelHost.saveBill("PO-1", "C", 1).getPkValue();
        // Any revise lock left on this pk is released, so the lock assertions reflect this run
        // only.
        MutexHelper.release(BILL, "revise", pk.toString());
        FormMetadata form = new FormMetadata();
        // Two toolbar items bound to revise and revisesave, keyed bar_ plus the operation, let the
        // tests see which button the plugin hides.
        for (String op : new String[]{"revise", "revisesave"}) {
            BarItemAp item = new BarItemAp();
            item.setKey("bar_" + op);
            item.setOperationKey(op);
            form.getItems().add(item);
        }
        MetadataDao.registerMeta("form-po", BILL, MetaCategory.Form, form);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_list");
        list = new FormView(parameter);
    }

    /** Opens the bill from the list (as the revise operation does) and binds its data. */
    private BillView openBill(String opKey) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(BILL);
        parameter.setPkId(pk);
        parameter.setParentPageId(list.getPageId());
        // The opkey marker is set as the list-side revise sets it, so the plugin can tell which
        // operation opened the bill.
        parameter.setCustomParam("opkey" + pk, opKey);
        BillView view = new BillView(parameter);
        ReviseFormPlugin plugin = new ReviseFormPlugin();
        plugin.setView(view);
        plugin.beforeBindData(new EventObject(view));
        return view;
    }

    @Test
    void revisingLocksTheBillMarksItsFieldsAndClosingReleasesTheLock() {
        // The flag is keyed "isRevise" plus the pk in the parent page's cache, and it is what
        // switches the plugin into revise mode.
        list.getPageCache().put("isRevise" + pk, "true");
        BillView view = openBill("revise");

        assertTrue(MutexHelper.isLocked(BILL, "revise", pk.toString()));
        assertTrue(view.isEnable("remark"));
        assertEquals("#ffebd2", ((Map<?, ?>) view.getControlMetadata("remark").get("item")).get("bc"));
        assertFalse(view.isVisible("bar_revise"));
        assertTrue(view.isVisible("bar_revisesave"));
        assertEquals("B1", view.getModel().getValue("changestatus"));
        // Setting the status to B1 leaves getDataChanged false, so only later edits count as
        // changes.
        assertFalse(view.getModel().getDataChanged());
        // The flag is consumed, so reopening the bill without a new revise does not lock it again.
        assertNull(list.getPageCache().get("isRevise" + pk));

        // A fresh plugin instance releases the lock, so the release does not depend on the
        // instance that took it.
        ReviseFormPlugin plugin = new ReviseFormPlugin();
        plugin.setView(view);
        plugin.beforeClosed(new BeforeClosedEvent(view));
        assertFalse(MutexHelper.isLocked(BILL, "revise", pk.toString()));
    }

    @Test
    void aBillOpenedWhenItIsNotRevisedShowsAsValid() {
        BillView view = openBill("revise");
        assertEquals("52", view.getControlMetadata("remark").get("l"));
        assertTrue(view.isVisible("bar_revise"));
        assertNull(view.getFormShowParameter().getCustomParam("opkey" + pk));
    }
}
