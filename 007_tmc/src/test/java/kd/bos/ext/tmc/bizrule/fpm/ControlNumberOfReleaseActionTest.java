package kd.bos.ext.tmc.bizrule.fpm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ControlNumberOfReleaseActionTest {

    /** 预算发布控制策略: the bills go to the budget control with control type F. */
    @Test
    void theBillsAreControlledWithItsType() {
        // Only the type letter differs; the shared helper checks everything else.
        assertEquals("F", AbstractControlActionTest.controlTypeSent(new ControlNumberOfReleaseAction()));
    }
}
