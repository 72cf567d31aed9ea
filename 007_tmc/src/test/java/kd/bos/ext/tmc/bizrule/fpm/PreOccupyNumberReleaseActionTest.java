package kd.bos.ext.tmc.bizrule.fpm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PreOccupyNumberReleaseActionTest {

    /** 预占发布控制策略: the bills go to the budget control with control type D. */
    @Test
    void theBillsAreControlledWithItsType() {
        // Only the type letter differs; the shared helper checks everything else.
        assertEquals("D", AbstractControlActionTest.controlTypeSent(new PreOccupyNumberReleaseAction()));
    }
}
