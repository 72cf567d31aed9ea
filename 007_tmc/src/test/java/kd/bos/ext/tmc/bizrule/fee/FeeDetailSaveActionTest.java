/*
 * Runs the save action through the shared fee check, expecting no failure, error or call.
 */
package kd.bos.ext.tmc.bizrule.fee;

import org.junit.jupiter.api.Test;

class FeeDetailSaveActionTest {

    @Test
    void theSaveHandsNothingOn() {
        FeeDetailAuditActionTest.handsNothingOn(new FeeDetailSaveAction(), "save");
    }
}
