package kd.bos.ext.tmc.bizrule.fpm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PreOccupyNumberDeleteActionTest {

    /** 预占撤回控制策略: the bills go to the budget control with control type E. */
    @Test
    void theBillsAreControlledWithItsType() {
        // Only the type letter differs; the shared helper checks everything else.
        assertEquals("E", AbstractControlActionTest.controlTypeSent(new PreOccupyNumberDeleteAction()));
    }
}
