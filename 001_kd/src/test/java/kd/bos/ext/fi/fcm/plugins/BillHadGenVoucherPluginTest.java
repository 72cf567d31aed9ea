/*
 * Tests BillHadGenVoucherPlugin. The plugin reads the checking bill setting named by its bizobj
 * parameter and finds the org's bills dated within the period that have no gl_voucher whose
 * sourcebill points at them. When there are such bills it fails, and its result names an online
 * view plus a serialized filter that selects them. host() saves the setting, four AR bills and
 * voucher V1 for AR1.
 */
package kd.bos.ext.fi.fcm.plugins;

import static kd.bos.ext.fi.fcm.CheckHost.date;
import static kd.bos.ext.fi.fcm.CheckHost.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckHost;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

class BillHadGenVoucherPluginTest {

    /**
     * The key of the saved setting, passed as the plugin's bizobj parameter.
     */
    private Object checkingBillId;

    /**
     * Kept to compare with what the view filter selects, and to give AR2 a voucher later.
     */
    private Object ar2;

    /** The AR bills of org 7 in January: AR1 with a voucher, AR2 without; AR3 not audited, AR4 of February. */
    @BeforeEach
    void host() {
        CheckHost.reset();
        checkingBillId = CheckHost.checkingBill();
        Object ar1 = save("ar_finarbill", "billno", "AR1", "org", 7L, "bizdate", date("2026-01-10"), "billstatus", "C").getPkValue();
        ar2 = save("ar_finarbill", "billno", "AR2", "org", 7L, "bizdate", date("2026-01-20"), "billstatus", "C").getPkValue();
        save("ar_finarbill", "billno", "AR3", "org", 7L, "bizdate", date("2026-01-21"), "billstatus", "A");
        save("ar_finarbill", "billno", "AR4", "org", 7L, "bizdate", date("2026-02-05"), "billstatus", "C");
        save("gl_voucher", "billno", "V1", "sourcebill", ar1);
    }

    private CheckResult check(long orgId) throws Throwable {
        // The context covers period 1001, from 2026-01-01 to 2026-01-31, which is the range the
        // bills' bizdate is tested against.
        CheckContext context = new CheckContext(orgId, "1AR", "", 1001L, date("2026-01-01"), date("2026-01-31"));
        context.setPluginDefineParams(Collections.singletonMap("bizobj", checkingBillId));
        return new BillHadGenVoucherPlugin().execute(context);
    }

    @Test
    void auditedBillsOfThePeriodWithoutAVoucherFailTheCheck() throws Throwable {
        CheckResult result = check(7L);

        assertFalse(result.getIsSuccess());
        // Only AR2 is counted. AR1 has V1, AR3 has status A rather than C, and AR4 falls in
        // February.
        assertEquals("存在1张未生成凭证的单据。", result.getMessages().get(0));
        assertEquals("ar_finarbill", result.getOnlineViewId());
        // Runs the returned filter against the stored bills, and it must select AR2 alone.
        assertEquals(Collections.singletonList(ar2), DataStore.select("ar_finarbill",
                QFilter.fromSerializedString(result.getOnlineQueryParams()).toArray()).stream().map(DynamicObject::getPkValue)
                .collect(java.util.stream.Collectors.toList()));
    }

    @Test
    void itPassesWhenEveryBillHasAVoucherOrThereIsNoBillAndNeedsItsParameter() throws Throwable {
        // With V2 pointing at AR2, every counted bill of org 7 has a voucher.
        save("gl_voucher", "billno", "V2", "sourcebill", ar2);
        assertTrue(check(7L).getIsSuccess());
        assertEquals("所有财务应收单单据已经生成凭证。", check(7L).getMessages().get(0));
        // Org 8 has no bills, which gives its own message.
        assertEquals("无财务应收单。", check(8L).getMessages().get(0));
        // Without a bizobj parameter, execute throws instead of returning a result.
        CheckContext noParam = new CheckContext(7L, "1AR", "", 1001L, null, null);
        noParam.setPluginDefineParams(Collections.emptyMap());
        assertEquals("执行异常：未获取到指定参数。",
                assertThrows(KDBizException.class, () -> new BillHadGenVoucherPlugin().execute(noParam)).getMessage());
    }
}
