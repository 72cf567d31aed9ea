/*
 * Tests the checks shared by the serial-number operations. The op's parameter must name the entry,
 * exactly one row must be selected, and the row's material must have serial numbers enabled. Each
 * refusal is read as the first tip after EnterSerialNumberOp is invoked.
 */
package kd.bos.ext.scmc.sn.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.bill.BillView;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SerialNumberOpTest {

    /**
     * Runs the entry operation, checks that no form opened and returns the first tip, which is the
     * refusal message.
     */
    private static String refusal(BillView view, String entryId) {
        SnHost.operation(new EnterSerialNumberOp(), view, entryId).invoke();
        assertTrue(view.getShownForms().isEmpty());
        return view.getNotifications("tip").get(0);
    }

    @Test
    void theOperationParameterNamesTheEntry() {
        BillView view = SnHost.openBill("A", null);

        assertEquals("billentry", SnHost.operation(new SerialNumberOp(), view, "billentry").mapParam.get("entryid"));
        // A null entry id becomes an empty parameter string, so mapParam stays empty and the
        // operation later asks for the entry to be configured.
        assertTrue(SnHost.operation(new SerialNumberOp(), view, null).mapParam.isEmpty());
        assertEquals("请配置操作分录。", refusal(view, null));
    }

    @Test
    void exactlyOneRowMustBeSelected() {
        BillView view = SnHost.openBill("A", null);
        ((EntryGrid) view.getControl("billentry")).selectRows(0, 1);

        assertEquals("请选择一行数据。", refusal(view, "billentry"));
    }

    @Test
    void aMaterialWithoutSerialNumbersIsRefused() {
        SnHost.openBill("A", null);
        DynamicObject material = SnHost.bill.getDynamicObjectCollection("billentry").get(0).getDynamicObject("material");
        // Saves the row's material with serial numbers disabled. SnHost.view() then reopens the
        // stored bill so the operation sees the change.
        material.set("enableserial", false);
        SaveServiceHelper.save(new DynamicObject[]{material});

        assertEquals("当前物料未启用序列号管理，无法处理序列号。", refusal(SnHost.view(), "billentry"));
    }
}
