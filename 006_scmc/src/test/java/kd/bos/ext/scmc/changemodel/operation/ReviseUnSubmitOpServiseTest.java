/*
 * Runs the revise-unsubmit server service on a submitted B2 bill and a B1 bill together. The
 * submitted one returns to B1 with an unsubmit log, and the other is refused with an error
 * message.
 */
package kd.bos.ext.scmc.changemodel.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.scmc.changemodel.ChangeModelHost;
import kd.bos.ext.scmc.changemodel.ChangeModelHost.BillChangeService;

class ReviseUnSubmitOpServiseTest {

    @Test
    void aSubmittedBillGoesBackToRevisedAndAnotherIsRefused() throws Exception {
        BillChangeService changes = ChangeModelHost.startHost("remark");
        DynamicObject submitted = ChangeModelHost.saveBill("PO-1", "B2", 1);
        DynamicObject revised = ChangeModelHost.saveBill("PO-2", "B1", 1);
        ReviseUnSubmitOpServise service = new ReviseUnSubmitOpServise();

        ChangeModelHost.run(service, "reviseunsubmit", submitted, revised);

        assertEquals("B1", ChangeModelHost.stored(submitted.getPkValue()).getString("changestatus"));
        assertEquals("unsubmit", changes.logs.get(0)[2]);
        // A single log shows that the refused B1 bill wrote none.
        assertEquals(1, changes.logs.size());
        assertEquals("单据未进行“更正提交”，不允许进行“更正撤销”。",
                service.getOperationResult().getAllErrorOrValidateInfo().get(0).getMessage());
    }
}
