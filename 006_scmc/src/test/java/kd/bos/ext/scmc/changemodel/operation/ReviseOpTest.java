/*
 * Tests the revise operation from a list and from a bill view. Before each test, the host is reset
 * and a revise change model for remark and qty is stored. One purchase order with status C is
 * stored, and any revise lock on it is released. reviseOn runs the operation and answers Yes to
 * its confirmation, the way the host does. From a list, one selected row opens the bill in edit
 * status with the revise plugin and takes the lock. On a bill, the change status becomes B1 and
 * the revisable header field and entry column are enabled and marked.
 */
package kd.bos.ext.scmc.changemodel.operation;

import static kd.bos.ext.scmc.changemodel.ChangeModelHost.BILL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.scmc.changemodel.ChangeModelHost;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class ReviseOpTest {

    /**
     * The pk of the bill stored before each test. The refusal test replaces it with a bill stored
     * after a reset.
     */
    private Object pk;

    @BeforeEach
    void storeABillWithItsChangeModel() {
        ChangeModelHost.reset();
        ChangeModelHost.saveChangeModel("remark", "qty");
        pk = ChangeModelHost.saveBill("PO-1", "C", 1).getPkValue();
        // Released so that each test starts unlocked and the lock assertions reflect only this
        // test's own locking.
        MutexHelper.release(BILL, "revise", pk.toString());
    }

    /** Runs the operation on the view and answers Yes to its confirmation, as the host does. */
    private static void reviseOn(FormView view) {
        ReviseOp op = new ReviseOp();
        op.setView(view);
        op.setEntityId(BILL);
        // The key map names the operation revise. The same key appears in the lock and in the
        // opkey custom parameter.
        op.initialize(Collections.singletonMap("key", "revise"));
        op.invoke();
        // Every case here, including the refused ones, is expected to ask this confirmation first.
        assertEquals("是否确认对当前单据进行更正？", view.getNotifications("confirm").get(0));
        ConfirmCallBackListener listener = view.getConfirmCallBacks().get(0);
        // Only the first recorded callback is answered, through the listener's own callback and
        // id.
        listener.getConfirmCallBack().confirmCallBack(new MessageBoxClosedEvent(view, listener.getCallBackId(),
                MessageBoxResult.Yes));
    }

    /**
     * Builds a list view of the bill type with the given pks selected in billlistap.
     */
    private static ListView listOf(Object... pks) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(BILL);
        ListView view = new ListView(parameter);
        BillList list = new BillList("billlistap");
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object one : pks) {
            rows.add(new ListSelectedRow(one));
        }
        list.setSelectedRows(rows);
        view.addControl(list);
        return view;
    }

    /**
     * Builds the bill view with the given status. The billentry grid is added so the operation has
     * a grid on which to mark the qty column.
     */
    private BillView billView(BillOperationStatus status) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(BILL);
        parameter.setPkId(pk);
        parameter.setBillStatus(status);
        BillView view = new BillView(parameter);
        view.addControl(new EntryGrid("billentry"));
        return view;
    }

    @Test
    void fromTheListItLocksTheBillAndOpensItForRevising() {
        ListView view = listOf(pk);
        reviseOn(view);

        // The first shown form is the bill, opened in edit status and carrying opkey plus the pk
        // set to revise.
        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
        assertEquals(pk, shown.getPkId());
        assertEquals(OperationStatus.EDIT, shown.getStatus());
        assertEquals("revise", shown.getCustomParam("opkey" + pk));
        assertTrue(shown.getCustPlugins().contains("kd.bos.ext.scmc.changemodel.plugin.ReviseFormPlugin"));
        // The list's page cache holds isRevise plus the pk as the string true, and the bill stays
        // locked for revise.
        assertEquals("true", view.getPageCache().get("isRevise" + pk));
        assertTrue(MutexHelper.isLocked(BILL, "revise", pk.toString()));

        // Two selected rows, pk and 1L, must be refused with a tip and open nothing.
        ListView many = listOf(pk, 1L);
        reviseOn(many);
        assertEquals("不支持批量更正，请重新选择数据。", many.getNotifications("tip").get(0));
        assertTrue(many.getShownForms().isEmpty());
    }

    @Test
    void onTheBillItMarksTheFieldsThatMayBeRevisedAndSetsTheStatusRevising() {
        BillView view = billView(BillOperationStatus.EDIT);
        reviseOn(view);

        // B1 is set on the model without marking it as changed, so the status alone does not count
        // as an unsaved edit.
        assertEquals("B1", view.getModel().getValue("changestatus"));
        assertFalse(view.getModel().getDataChanged());
        assertTrue(view.isEnable("remark"));
        // The revisable header field and the entry column both get metadata l set to "4".
        assertEquals("4", view.getControlMetadata("remark").get("l"));
        assertEquals("4", ((EntryGrid) view.getControl("billentry")).getColumnProperties("qty").get("l"));
        assertEquals("revise", view.getFormShowParameter().getCustomParam("opkey" + pk));
        assertTrue(MutexHelper.isLocked(BILL, "revise", pk.toString()));
    }

    @Test
    void aBillWithoutChangeModelOrANewBillIsNotRevised() {
        // A bill in ADDNEW status is refused with a tip.
        BillView newBill = billView(BillOperationStatus.ADDNEW);
        reviseOn(newBill);
        assertEquals("不允许在新增状态下执行更正操作。", newBill.getNotifications("tip").get(0));

        // The reset drops the change model, so the new bill matches no scheme. It is refused and
        // left unlocked.
        ChangeModelHost.reset();
        pk = ChangeModelHost.saveBill("PO-2", "C", 1).getPkValue();
        BillView view = billView(BillOperationStatus.EDIT);
        reviseOn(view);
        assertEquals("未找到符合条件的变更方案，无法进行更正。", view.getNotifications("tip").get(0));
        assertFalse(MutexHelper.isLocked(BILL, "revise", pk.toString()));
    }
}
