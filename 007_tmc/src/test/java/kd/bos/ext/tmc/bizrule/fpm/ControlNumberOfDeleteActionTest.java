package kd.bos.ext.tmc.bizrule.fpm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ControlNumberOfDeleteActionTest {

    /** 预算撤回控制策略: the bills go to the budget control with control type B. */
    @Test
    void theBillsAreControlledWithItsType() {
        // Only the type letter differs; the shared helper checks everything else.
        assertEquals("B", AbstractControlActionTest.controlTypeSent(new ControlNumberOfDeleteAction()));
    }
}
