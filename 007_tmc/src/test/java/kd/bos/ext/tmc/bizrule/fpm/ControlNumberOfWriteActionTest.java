package kd.bos.ext.tmc.bizrule.fpm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ControlNumberOfWriteActionTest {

    /** 实占执行控制策略: the bills go to the budget control with control type A. */
    @Test
    void theBillsAreControlledWithItsType() {
        // Only the type letter differs; the shared helper checks everything else.
        assertEquals("A", AbstractControlActionTest.controlTypeSent(new ControlNumberOfWriteAction()));
    }
}
