/*
 * Tests the serial-number entry operation on the SnHost bill. In status A it opens
 * sbs_billsnrelation, titled 录入序列号, with the row's parameters from SnHost.expectedParams. In
 * status B nothing opens and a tip names the draft-only rule.
 */
package kd.bos.ext.scmc.sn.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.mvc.bill.BillView;

class EnterSerialNumberOpTest {

    @Test
    void aDraftBillOpensTheSerialNumberFormWithItsRow() {
        BillView view = SnHost.openBill("A", null);

        SnHost.operation(new EnterSerialNumberOp(), view, "billentry").invoke();

        BaseShowParameter shown = (BaseShowParameter) view.getShownForms().get(0);
        assertEquals("sbs_billsnrelation", shown.getFormId());
        assertEquals("录入序列号", shown.getCaption());
        // The custom params must equal the expected map exactly, so an extra or missing key fails.
        assertEquals(SnHost.expectedParams(), shown.getCustomParams());
    }

    @Test
    void aSubmittedBillIsRefused() {
        BillView view = SnHost.openBill("B", null);

        SnHost.operation(new EnterSerialNumberOp(), view, "billentry").invoke();

        assertTrue(view.getShownForms().isEmpty());
        assertEquals("只有单据为暂存状态才能录入序列号。", view.getNotifications("tip").get(0));
    }
}
