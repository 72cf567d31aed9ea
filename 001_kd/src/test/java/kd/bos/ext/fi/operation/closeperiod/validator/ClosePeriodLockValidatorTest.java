/*
 * Tests the lock check: the book of org 14 is already held by another closing, so it is refused
 * with a fatal error and stays in period 1001. Meanwhile org 11's book closes to 1002, and the
 * lock on org 14's book is still held afterwards.
 */
package kd.bos.ext.fi.operation.closeperiod.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.operation.closeperiod.CloseHost;
import kd.bos.mutex.DataMutex;

class ClosePeriodLockValidatorTest {

    @Test
    void aBookLockedByAnotherClosingIsRefusedAndKeepsThatLock() throws Exception {
        CloseHost host = new CloseHost();

        OperationResult result = host.close(11, 14);

        assertEquals(Collections.singletonMap(14L, "当前组织正在结账中"), host.errors(result));
        assertEquals(ErrorLevel.FatalError, result.getValidateResult().getAllErrorInfo().get(0).getLevel());
        assertEquals(1001L, host.period(14));
        assertEquals(1002L, host.period(11));
        // The lock is keyed by the book id as a string with the entities "ar_closeperiod" and
        // "ar_init".
        assertTrue(DataMutex.isLocked(host.books.get(14L).toString(), "ar_closeperiod", "ar_init"), "the other closing keeps its lock");
    }
}
