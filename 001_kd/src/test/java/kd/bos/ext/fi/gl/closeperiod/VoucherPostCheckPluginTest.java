/*
 * Tests VoucherPostCheckPlugin. The plugin fails when vouchers of the org, book type and period
 * are unposted, and its result names the gl_voucher view plus a filter that selects exactly those
 * vouchers.
 */
package kd.bos.ext.fi.gl.closeperiod;

import static kd.bos.ext.fi.fcm.CheckHost.save;
import static kd.bos.ext.fi.gl.closeperiod.StartPeriodExistsCheckPluginTest.context;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.fcm.CheckHost;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

class VoucherPostCheckPluginTest {

    @Test
    void unpostedVouchersOfTheBookAndPeriodFailTheCheckAndCanBeViewed() throws Throwable {
        CheckHost.reset();
        // V1 is posted, V3 is in period 1002 and V4 has book type 2, so only V2 matches org 7,
        // book type 1 and period 1001 unposted.
        save("gl_voucher", "billno", "V1", "org", 7L, "booktype", 1L, "period", 1001L, "ispost", true);
        save("gl_voucher", "billno", "V2", "org", 7L, "booktype", 1L, "period", 1001L, "ispost", false);
        save("gl_voucher", "billno", "V3", "org", 7L, "booktype", 1L, "period", 1002L, "ispost", false);
        save("gl_voucher", "billno", "V4", "org", 7L, "booktype", 2L, "period", 1001L, "ispost", false);

        CheckResult result = new VoucherPostCheckPlugin().execute(context(7L, "1"));

        assertFalse(result.getIsSuccess());
        assertEquals("凭证过账检查不通过：V2", result.getMessages().get(0));
        assertEquals("gl_voucher", result.getOnlineViewId());
        // Running the returned filter on the stored vouchers must give back V2 alone.
        List<String> viewed = DataStore.select("gl_voucher", QFilter.fromSerializedString(result.getOnlineQueryParams()).toArray())
                .stream().map(x -> x.getString("billno")).collect(Collectors.toList());
        assertEquals(java.util.Collections.singletonList("V2"), viewed);
        // Org 8 has no vouchers, so nothing is unposted and the check passes.
        assertTrue(new VoucherPostCheckPlugin().execute(context(8L, "1")).getIsSuccess(), "no voucher, nothing unposted");
    }
}
