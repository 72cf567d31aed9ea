/*
 * Exercises DownBillValid, which checks bills linked downstream of the sales outbound bill through
 * BFTrackerServiceHelper links. An ordinary downstream bill blocks the charge-against unless it is
 * itself charged off. A downstream virtual bill must be audited and not in a workflow execution.
 * When it passes, its id is written into the shared OperateOption under CA_ISVIRTLIST for later
 * steps. The validator is built with a BillMessageValid that shares its field cache.
 */
package kd.bos.ext.scmc.chargeagainst.valid.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.chargeagainst.CaHost;
import kd.bos.ext.scmc.chargeagainst.util.CaModelFieldCaChe;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class DownBillValidTest {

    private DynamicObject bill;

    /**
     * Read after validate to see what DownBillValid wrote into CA_ISVIRTLIST.
     */
    private final OperateOption option = OperateOption.create();

    @BeforeEach
    void storeTheBill() {
        CaHost.reset();
        bill = CaHost.bill("im_saloutbill", "SO-1", "3", "300");
    }

    /** A bill pushed down from the sales outbound bill. */
    private DynamicObject downBill(String type, String billno) {
        // The downstream bill copies the outbound bill's qty and amount and is linked as pushed
        // down from it. The caller may change it and save it again.
        DynamicObject down = CaHost.bill(type, billno, "3", "300");
        BFTrackerServiceHelper.addLink("im_saloutbill", (Long) bill.getPkValue(), type, (Long) down.getPkValue());
        return down;
    }

    private void validate() {
        CaModelFieldCaChe modelField = new CaModelFieldCaChe();
        // The same cache instance goes to both validators.
        DownBillValid.build(option, modelField, BillMessageValid.build(modelField))
                .validate(Collections.singletonList(bill));
    }

    private String refusal() {
        return assertThrows(KDBizException.class, this::validate).getMessage();
    }

    @Test
    void aBillWithADownstreamBillIsRefusedUnlessThatOneIsChargedAgainst() {
        // An ar_finarbill downstream bill refuses the outbound bill until it is marked ischargeoff
        // and saved again.
        DynamicObject down = downBill("ar_finarbill", "AR-1");
        assertEquals("单据SO-1存在下游单据，不允许冲销。", refusal());

        down.set("ischargeoff", true);
        SaveServiceHelper.save(new DynamicObject[]{down});
        validate();
    }

    @Test
    void aDownstreamVirtualBillGoesWithTheBillWhenAudited() {
        DynamicObject virt = downBill("im_otheroutbill", "VO-1");
        // A virtual bill in status B is refused, with its own number in the message. In status C
        // it passes, and the option then holds {"im_otheroutbill":[id]}, the shape
        // RedBlueBillHandle reads.
        virt.set("isvirtualbill", true);
        virt.set("billstatus", "B");
        SaveServiceHelper.save(new DynamicObject[]{virt});
        assertEquals("下游虚单VO-1不是已审核状态，不允许冲销。", refusal());

        virt.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{virt});
        validate();
        assertEquals("{\"im_otheroutbill\":[" + virt.getPkValue() + "]}", option.getVariableValue("CA_ISVIRTLIST"));
    }

    @Test
    void aDownstreamVirtualBillInAWorkflowIsRefused() {
        DynamicObject virt = downBill("im_otheroutbill", "VO-1");
        virt.set("isvirtualbill", true);
        SaveServiceHelper.save(new DynamicObject[]{virt});
        // A wf_execution_tree row whose businesskey is the virtual bill's id as a string puts that
        // bill in a workflow.
        DynamicObject execution = BusinessDataServiceHelper.newDynamicObject("wf_execution_tree");
        execution.set("businesskey", String.valueOf(virt.getPkValue()));
        SaveServiceHelper.save(new DynamicObject[]{execution});

        assertEquals("单据在流程实例中，不允许冲销。", refusal());
    }
}
