/*
 * Checks how the mode check decides, for each bill type, whether accounting entries are built,
 * using the fah.create.xla.mode setting and the registered bill types. Mode 2 answers true only
 * for registered types, mode 1 answers true for every type and mode 0 answers true for none. An
 * empty bill type throws an exception.
 */
package kd.bos.ext.fi.ai.v2.fah;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.ai.DapTestHost;

class BuildXlaOrGlSelectModeServiceImplTest {

    private final BuildXlaOrGlSelectModeServiceImpl service = new BuildXlaOrGlSelectModeServiceImpl();

    @BeforeEach
    void host() {
        DapTestHost.reset();
        // Only ar_finarbill is registered, while ap_finapbill stays unregistered, so the two types
        // show the rules of each mode apart.
        DapTestHost.register("ar_finarbill");
    }

    @Test
    void theModeSettingAndTheRegistrationPickAccountingEntries() {
        // In mode 2 the registered ar_finarbill gets true and the unregistered ap_finapbill gets
        // false.
        DapTestHost.setMode("2");
        assertTrue(service.getBuildXlaOrGlSelectMode("ar_finarbill"));
        assertFalse(service.getBuildXlaOrGlSelectMode("ap_finapbill"));
    }

    @Test
    void allBillsInTheCustomModeNoneInTheVoucherMode() {
        DapTestHost.setMode("1");
        assertTrue(service.getBuildXlaOrGlSelectMode("ap_finapbill"));
        // The setting is removed and the host is reset before the mode changes, so the earlier
        // value cannot carry over.
        SysParamConfig.remove("fah.create.xla.mode");
        DapTestHost.reset();
        DapTestHost.register("ar_finarbill");
        DapTestHost.setMode("0");
        assertFalse(service.getBuildXlaOrGlSelectMode("ar_finarbill"));
    }

    @Test
    void aBillTypeIsNeeded() {
        assertThrows(IllegalArgumentException.class, () -> service.getBuildXlaOrGlSelectMode(""));
    }
}
