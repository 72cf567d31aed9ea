/*
 * Runs the unaudit action through the shared fee check, expecting no failure, error or call.
 */
package kd.bos.ext.tmc.bizrule.fee;

import org.junit.jupiter.api.Test;

class FeeDetailunAuditActionTest {

    @Test
    void theUnAuditHandsNothingOn() {
        FeeDetailAuditActionTest.handsNothingOn(new FeeDetailunAuditAction(), "unaudit");
    }
}
