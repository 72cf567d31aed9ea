package kd.bos.ext.tmc.bizrule.fpm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ControlNumberOfUpdateActionTest {

    /** 预算调整控制策略: the bills go to the budget control with control type G. */
    @Test
    void theBillsAreControlledWithItsType() {
        // Only the type letter differs; the shared helper checks everything else.
        assertEquals("G", AbstractControlActionTest.controlTypeSent(new ControlNumberOfUpdateAction()));
    }
}
