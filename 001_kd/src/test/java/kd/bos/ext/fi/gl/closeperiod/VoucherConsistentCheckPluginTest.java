/*
 * Tests VoucherConsistentCheckPlugin. The plugin fails when a voucher's local debits and credits
 * over its entries do not balance, listing those vouchers by bill number.
 */
package kd.bos.ext.fi.gl.closeperiod;

import static kd.bos.ext.fi.fcm.CheckHost.save;
import static kd.bos.ext.fi.gl.closeperiod.StartPeriodExistsCheckPluginTest.context;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.fi.fcm.CheckHost;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class VoucherConsistentCheckPluginTest {

    /**
     * debitsAndCredits holds the debit then the credit of each entry, so an odd count runs past
     * the end. Each voucher is saved for org 7 and period 1001.
     */
    private static void voucher(String billno, String... debitsAndCredits) {
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
        voucher.set("billno", billno);
        voucher.set("org", 7L);
        voucher.set("period", 1001L);
        DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
        for (int i = 0; i < debitsAndCredits.length; i += 2) {
            DynamicObject entry = new DynamicObject(entries.getDynamicObjectType());
            entry.set("debitlocal", new BigDecimal(debitsAndCredits[i]));
            entry.set("creditlocal", new BigDecimal(debitsAndCredits[i + 1]));
            entries.add(entry);
        }
        SaveServiceHelper.save(new DynamicObject[]{voucher});
    }

    @Test
    void vouchersWhoseEntriesDoNotBalanceFailTheCheck() throws Throwable {
        CheckHost.reset();
        // V1 balances, since 100 and 100.00 must count as equal in spite of their different
        // scales. V2 is off by 0.01, and V3 has a lone credit of 5, so both fail.
        voucher("V1", "100", "0", "0", "100.00");
        voucher("V2", "100", "0", "0", "99.99");
        voucher("V3", "0", "5");

        CheckResult result = new VoucherConsistentCheckPlugin().execute(context(7L, ""));

        assertFalse(result.getIsSuccess());
        assertEquals("凭证借贷平衡检查不通过：V2,V3", result.getMessages().get(0));
    }
}
