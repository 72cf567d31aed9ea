/*
 * Tests the serial-number import operation on the SnHost bill. When the row has no upstream
 * serial-number link, invoke opens sbs_importsn with the row's parameters and
 * ImportSerialNumberCallBack as its close callback. The test then runs that callback directly, and
 * it shows the returned text as a success notification. A stored relation that names a source bill
 * makes invoke refuse with a tip instead.
 */
package kd.bos.ext.scmc.sn.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.bill.BillView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ImportSerialNumberOpTest {

    @Test
    void theImportFormOpensAndItsResultIsShownWhenItCloses() {
        BillView view = SnHost.openBill("A", null);

        SnHost.operation(new ImportSerialNumberOp(), view, "billentry").invoke();

        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("sbs_importsn", shown.getFormId());
        assertEquals(SnHost.expectedParams(), shown.getCustomParams());
        assertEquals(ImportSerialNumberCallBack.class.getName(), shown.getCloseCallBack().getClassName());
        // The callback is run with a return value of 导入3个序列号 as the import form's result, and that
        // same text must appear as the success message.
        new ImportSerialNumberCallBack().closedCallBack(new ClosedCallBackEvent(view, "sbs_importsn", "导入3个序列号"));
        assertEquals("导入3个序列号", view.getNotifications("success").get(0));
    }

    @Test
    void aRowWhoseSerialNumbersCameFromItsSourceIsRefused() {
        BillView view = SnHost.openBill("A", null);
        // The relation matches this bill, its entry key and entry id 501. Its srcbillid 88 marks
        // the row's serial numbers as taken from an upstream bill, which is what blocks the
        // import.
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("sbs_billsnrelation");
        relation.set("billtype", "im_otherinbill");
        relation.set("billid", SnHost.bill.getPkValue());
        relation.set("entrykey", "billentry");
        relation.set("entryid", SnHost.ENTRY_ID);
        relation.set("srcbillid", 88L);
        SaveServiceHelper.save(new DynamicObject[]{relation});

        SnHost.operation(new ImportSerialNumberOp(), view, "billentry").invoke();

        assertTrue(view.getShownForms().isEmpty());
        assertEquals("上游单据没有序列号关联时才能导入序列号。", view.getNotifications("tip").get(0));
    }
}
