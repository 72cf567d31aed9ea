/*
 * Tests VoucherAmortStatusCheckPlugin. The plugin fails when amortizations of the org, book type
 * and period are not amortized, listing their bill numbers joined by commas.
 */
package kd.bos.ext.fi.gl.closeperiod;

import static kd.bos.ext.fi.fcm.CheckHost.save;
import static kd.bos.ext.fi.gl.closeperiod.StartPeriodExistsCheckPluginTest.context;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.fcm.CheckHost;
import kd.bos.ext.fi.fcm.CheckResult;

class VoucherAmortStatusCheckPluginTest {

    @Test
    void amortizationsOfThePeriodNotDoneFailTheCheck() throws Throwable {
        CheckHost.reset();
        save("gl_voucheramort", "billno", "A1", "org", 7L, "booktype", 1L, "period", 1001L, "isamortized", true);
        save("gl_voucheramort", "billno", "A2", "org", 7L, "booktype", 1L, "period", 1001L, "isamortized", false);
        // A3 never sets isamortized, yet it is counted as not done, as the expected "A2,A3" shows.
        save("gl_voucheramort", "billno", "A3", "org", 7L, "booktype", 1L, "period", 1001L);
        // A4 belongs to period 1002, outside the context, so it is not listed.
        save("gl_voucheramort", "billno", "A4", "org", 7L, "booktype", 1L, "period", 1002L, "isamortized", false);

        CheckResult result = new VoucherAmortStatusCheckPlugin().execute(context(7L, "1"));

        assertFalse(result.getIsSuccess());
        assertEquals("凭证摊销检查不通过：A2,A3", result.getMessages().get(0));
        // Org 9's only amortization is done, so the check passes.
        save("gl_voucheramort", "billno", "A5", "org", 9L, "booktype", 1L, "period", 1001L, "isamortized", true);
        CheckResult passed = new VoucherAmortStatusCheckPlugin().execute(context(9L, "1"));
        assertTrue(passed.getIsSuccess());
        assertEquals("凭证摊销检查通过。", passed.getMessages().get(0));
    }
}
