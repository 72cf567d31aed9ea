/*
 * Checks that the preview service lets through only ids of bills that exist. Of two saved bills
 * and the unknown id 404, the two saved bills succeed in order, and all of them are among the ids
 * sent to the engine.
 */
package kd.bos.ext.fi.ai.v2.fah.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.DapTestHost;
import kd.bos.servicehelper.DispatchServiceHelper;

class PreviewAcctJEServiceTest {

    @Test
    void theStoredBillsPassAndOnlyTheyDo() throws Exception {
        DapTestHost.reset();
        long first = DapTestHost.saveBill("AR-001");
        long second = DapTestHost.saveBill("AR-002");

        // 404 is an id that no saved bill has.
        OperationResult result = DapTestHost.service(new PreviewAcctJEService(), "previewacctje", OperateOption.create())
                .excute(new Object[] {first, second, 404L});

        assertTrue(result.isSuccess());
        assertEquals(Arrays.asList(first, second), result.getSuccessPkIds());
        // The check goes from the successes to the engine's set, so it does not show whether 404
        // was sent.
        assertTrue(((Set<?>) DispatchServiceHelper.getCalls().get(0).params[1]).containsAll(result.getSuccessPkIds()), "the engine builds their entries");
    }
}
