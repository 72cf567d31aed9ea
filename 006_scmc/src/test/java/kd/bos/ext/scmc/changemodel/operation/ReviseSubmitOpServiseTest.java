/*
 * Runs the revise-submit server service on two stored bills in one call and checks that it acts on
 * each by its change status. The B1 bill moves to B2 and gets a changer and a submit log, while
 * the C bill keeps its status and an error is recorded.
 */
package kd.bos.ext.scmc.changemodel.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.scmc.changemodel.ChangeModelHost;
import kd.bos.ext.scmc.changemodel.ChangeModelHost.BillChangeService;

class ReviseSubmitOpServiseTest {

    @Test
    void aRevisedSavedBillIsSubmittedAndAnotherRefused() throws Exception {
        BillChangeService changes = ChangeModelHost.startHost("remark");
        DynamicObject revised = ChangeModelHost.saveBill("PO-1", "B1", 1);
        DynamicObject valid = ChangeModelHost.saveBill("PO-2", "C", 1);
        ReviseSubmitOpServise service = new ReviseSubmitOpServise();

        ChangeModelHost.run(service, "revisesubmit", revised, valid);

        DynamicObject submitted = ChangeModelHost.stored(revised.getPkValue());
        assertEquals("B2", submitted.getString("changestatus"));
        assertEquals(1001L, submitted.getLong("changer"));
        assertEquals("submit", changes.logs.get(0)[2]);
        // Exactly one log proves that the refused bill wrote none.
        assertEquals(1, changes.logs.size());
        assertEquals("C", ChangeModelHost.stored(valid.getPkValue()).getString("changestatus"));
        assertFalse(service.getOperationResult().isSuccess());
        assertEquals("单据未进行“更正保存”，不允许进行“更正提交”。",
                service.getOperationResult().getAllErrorOrValidateInfo().get(0).getMessage());
    }
}
