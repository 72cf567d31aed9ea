/*
 * Tests StartPeriodExistsCheckPlugin, which fails for each enabled book of the org and book type
 * that lacks a start period, and fails with its own message when the org has no enabled book.
 */
package kd.bos.ext.fi.gl.closeperiod;

import static kd.bos.ext.fi.fcm.CheckHost.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckHost;
import kd.bos.ext.fi.fcm.CheckResult;

class StartPeriodExistsCheckPluginTest {

    /**
     * Shared by the other closeperiod tests through static import: app 1GL and period 1001, from
     * 2026-01-01 to 2026-01-31.
     */
    static CheckContext context(long orgId, String bookTypeId) {
        return new CheckContext(orgId, "1GL", bookTypeId, 1001L, CheckHost.date("2026-01-01"), CheckHost.date("2026-01-31"));
    }

    @Test
    void eachEnabledBookOfTheOrgAndBookTypeMustHaveAStartPeriod() throws Throwable {
        CheckHost.reset();
        save("gl_accountbook", "number", "B1", "org", 7L, "bookstype", 1L, "enable", "1", "startperiod", 1001L);
        save("gl_accountbook", "number", "B2", "org", 7L, "bookstype", 2L, "enable", "1");
        save("gl_accountbook", "number", "B3", "org", 7L, "bookstype", 2L, "enable", "0");

        // Book type "1" selects only B1, which has its start period.
        assertTrue(new StartPeriodExistsCheckPlugin().execute(context(7L, "1")).getIsSuccess());
        // An empty book type applies no type filter. B2 is enabled without a start period and
        // fails, while B3 is not enabled and is ignored.
        CheckResult failed = new StartPeriodExistsCheckPlugin().execute(context(7L, ""));
        assertFalse(failed.getIsSuccess());
        assertEquals("账簿启用期间检查不通过：B2", failed.getMessages().get(0));
        // Org 8 has no book, which is reported as a failure.
        CheckResult noBook = new StartPeriodExistsCheckPlugin().execute(context(8L, ""));
        assertEquals("组织下没有启用的总账账簿。", noBook.getMessages().get(0));
        assertFalse(noBook.getIsSuccess());
    }
}
