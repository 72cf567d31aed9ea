/*
 * Tests the change-content operation on a change bill, pm_xpurorderbill, that points to a source
 * purchase order. The source order's change log is tagged with the change bill id. With that log,
 * the operation opens the change-content drawer in xbill mode and passes the entry map on the
 * view's show parameter. The test ends by running the shared negative checks with a change bill
 * that has no source.
 */
package kd.bos.ext.scmc.changemodel.operation;

import static kd.bos.ext.scmc.changemodel.ChangeModelHost.BILL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.scmc.changemodel.ChangeModelHost;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ChangeContent4XBillOpTest {

    private static final String XBILL = "pm_xpurorderbill";

    private static Object saveXBill(Object srcBillId) {
        DynamicObject xbill = BusinessDataServiceHelper.newDynamicObject(XBILL);
        xbill.set("sourcebillid", srcBillId);
        // A null source id also leaves the source entity empty, giving a change bill that has no
        // log to show.
        xbill.set("sourcebillentity", srcBillId == null ? null : BILL);
        return ChangeModelHost.save(xbill).getPkValue();
    }

    @Test
    void itOpensTheChangeContentOfTheChangeBillWithTheEntryMapOfItsChangeModel() {
        ChangeModelHost.reset();
        ChangeModelHost.saveChangeModel("remark");
        // A second change model, of type B, registers the change bill beside the revise model of
        // the source bill.
        DynamicObject xModel = BusinessDataServiceHelper.newDynamicObject("plat_changemodel");
        xModel.set("xbill", XBILL);
        xModel.set("enable", "1");
        xModel.set("changetype", "B");
        ChangeModelHost.save(xModel);
        Object src = ChangeModelHost.saveBill("PO-1", "C", 2).getPkValue();
        Object xbill = saveXBill(src);
        // Stores a version 2 log of the source with one changed field, qty of billentry row 7.
        ChangeModelHost.saveLog(src, 2, "C", "billentry/7/qty");
        ChangeContent4XBillOp op = new ChangeContent4XBillOp();
        BillView view = ChangeContentOpTest.billView(XBILL, xbill, op);
        // Only after the view is built is the stored log given the change bill's id in xbillid,
        // and this happens before invoke.
        DynamicObject logged = BusinessDataServiceHelper.load("plat_xbilllog", null, null)[0];
        logged.set("xbillid", xbill);
        ChangeModelHost.save(logged);

        assertTrue(op.invoke().isSuccess());
        FormShowParameter drawer = view.getShownForms().get(0);
        assertEquals("msbd_changecontent", drawer.getFormId());
        // The xbill content type is set on both the drawer and the change bill's own show
        // parameter.
        assertEquals("xbill", drawer.getCustomParam("content_type"));
        assertEquals("xbill", view.getFormShowParameter().getCustomParam("content_type"));
        // The map is keyed first by entry and then by field role, so billentry maps srcid to
        // billentrysrcid.
        Map<String, Map<String, String>> entryAndOp = view.getFormShowParameter().getCustomParam("XBillEntryAndOp");
        assertEquals("billentrysrcid", entryAndOp.get("billentry").get("srcid"));

        ChangeContentOpTest.assertNothingToShow(new ChangeContent4XBillOp(), saveXBill(null), XBILL);
    }
}
