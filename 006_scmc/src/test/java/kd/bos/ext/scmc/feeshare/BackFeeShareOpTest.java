/*
 * Checks that BackFeeShareOp, before the operation transaction runs, dispatches one backFeeShare
 * call to the fee share service with the operated bills' ids, entity number and operation key, and
 * dispatches nothing for an empty bill set. The bills helper is also used by FeeShareOpActionTest.
 */
package kd.bos.ext.scmc.feeshare;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper.ServiceCall;

class BackFeeShareOpTest {

    /**
     * Builds one bill of the given type per id, with only its id set, in the order the ids are
     * given.
     */
    static DynamicObject[] bills(BillEntityType type, long... ids) {
        DynamicObject[] bills = new DynamicObject[ids.length];
        for (int i = 0; i < ids.length; i++) {
            bills[i] = new DynamicObject(type);
            bills[i].set("id", ids[i]);
        }
        return bills;
    }

    @Test
    void theOperatedBillsAreHandedToTheFeeShareServiceToGoBack() {
        // Clears the recorded dispatch calls so the count checked below starts from zero.
        DispatchServiceHelper.reset();
        BillEntityType type = new BillEntityType("im_purinbill");
        BackFeeShareOp op = new BackFeeShareOp();
        op.setBillEntityType(type);

        op.beforeExecuteOperationTransaction(new BeforeOperationArgs("unaudit", bills(type, 11L, 12L)));
        // An empty bill array must not dispatch, so the single recorded call below belongs to the
        // first operation.
        op.beforeExecuteOperationTransaction(new BeforeOperationArgs("unaudit", bills(type)));

        assertEquals(1, DispatchServiceHelper.getCalls().size());
        ServiceCall call = DispatchServiceHelper.getCalls().get(0);
        assertEquals("mpscmm/mscommon/FeeShareService.backFeeShare",
                call.cloudId + "/" + call.appId + "/" + call.serviceName + "." + call.methodName);
        // The ids arrive as a list of Long values, followed by the entity number and then the
        // operation key.
        assertArrayEquals(new Object[]{Arrays.asList(11L, 12L), "im_purinbill", "unaudit"}, call.params);
    }
}
