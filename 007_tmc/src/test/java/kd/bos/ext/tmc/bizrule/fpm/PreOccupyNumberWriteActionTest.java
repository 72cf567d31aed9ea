package kd.bos.ext.tmc.bizrule.fpm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PreOccupyNumberWriteActionTest {

    /** 预占执行控制策略: the bills go to the budget control with control type C. */
    @Test
    void theBillsAreControlledWithItsType() {
        // Only the type letter differs; the shared helper checks everything else.
        assertEquals("C", AbstractControlActionTest.controlTypeSent(new PreOccupyNumberWriteAction()));
    }
}
