/*
 * Tests the serial-number view operation on a bill in status C whose row holds SN-0001. invoke
 * must store one sbs_billsnrelation for entry 501 with one serial line: the number, handle status
 * A and the bill's org as inventory org. It must then open sbs_checksn with that relation's id.
 */
package kd.bos.ext.scmc.sn.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ViewSerialNumberOpTest {

    @Test
    void theSerialNumberOfTheRowIsWrittenToItsRelationAndShown() {
        BillView view = SnHost.openBill("C", "SN-0001");

        SnHost.operation(new ViewSerialNumberOp(), view, "billentry").invoke();

        // Loads by the fixed entry id; exactly one match shows the operation wrote a single
        // relation for the row.
        DynamicObject[] relations = BusinessDataServiceHelper.load("sbs_billsnrelation", "id",
                new QFilter("entryid", "=", SnHost.ENTRY_ID).toArray());
        assertEquals(1, relations.length);
        DynamicObject serial = relations[0].getDynamicObjectCollection("entryentity").get(0);
        assertEquals("SN-0001", serial.getString("snnumber"));
        assertEquals("A", serial.getString("handlestatus"));
        assertEquals(SnHost.bill.getDynamicObject("org").getPkValue(), serial.getDynamicObject("invorg").getPkValue());
        assertEquals(SnHost.bill.getPkValue(), relations[0].get("billid"));
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("sbs_checksn", shown.getFormId());
        assertEquals(relations[0].getPkValue(), shown.getCustomParam("billsnrelationid"));
    }
}
