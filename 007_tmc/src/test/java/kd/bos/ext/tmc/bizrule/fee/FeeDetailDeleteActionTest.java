/*
 * Runs the delete action through the shared fee check, expecting no failure, error or call.
 */
package kd.bos.ext.tmc.bizrule.fee;

import org.junit.jupiter.api.Test;

class FeeDetailDeleteActionTest {

    @Test
    void theDeleteHandsNothingOn() {
        FeeDetailAuditActionTest.handsNothingOn(new FeeDetailDeleteAction(), "delete");
    }
}
