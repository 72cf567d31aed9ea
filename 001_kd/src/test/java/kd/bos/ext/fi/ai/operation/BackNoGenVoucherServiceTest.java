/*
 * Tests the server operation that cancels the not-generate-voucher setting on three bills. The
 * bills cover three cases: already tracked to a voucher, never set aside, and set aside. It checks
 * the error returned for each refused bill and the rows left in the _dapn and _dapw tables.
 */
package kd.bos.ext.fi.ai.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.DapTestHost;

class BackNoGenVoucherServiceTest {

    @BeforeEach
    void host() {
        DapTestHost.reset();
    }

    @Test
    void billsSetNotToGenerateAreGivenBackToTheVoucherRun() throws Exception {
        // Three bills with status C; the first two belong to org 11 and the third to org 12.
        long withVoucher = DapTestHost.saveBill("AR-001", "billstatus", "C", "org", DapTestHost.org(11L));
        long notSet = DapTestHost.saveBill("AR-002", "billstatus", "C", "org", DapTestHost.org(11L));
        long set = DapTestHost.saveBill("AR-003", "billstatus", "C", "org", DapTestHost.org(12L));
        DapTestHost.track(withVoucher, 9001L);
        // Only withVoucher and set get a _dapn row, with fid as bill id plus 1; notSet has none.
        for (long id : new long[] {withVoucher, set}) {
            DB.execute(DBRoute.of("fi"), "insert into t_ar_finarbill_dapn (fid, fsourcebillid) values (?, ?)",
                    new Object[] {id + 1, id});
        }

        OperationResult result = DapTestHost.service(new BackNoGenVoucherService(), "backnogenvoucher",
                OperateOption.create()).excute(new Object[] {withVoucher, notSet, set});

        // Both refused bills are reported in input order, each with its own message and primary
        // key.
        assertFalse(result.isSuccess());
        assertEquals("已生成凭证，无需再设置取消不生成凭证。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals(withVoucher, result.getAllErrorOrValidateInfo().get(0).getPkValue());
        assertEquals("未设置不生成凭证，不能取消不生成。", result.getAllErrorOrValidateInfo().get(1).getMessage());
        assertEquals(notSet, result.getAllErrorOrValidateInfo().get(1).getPkValue());
        // The set bill's _dapn row is removed, and withVoucher's row stays because that bill was
        // refused.
        List<Map<String, Object>> blackList = DapTestHost.rows("select fsourcebillid from t_ar_finarbill_dapn");
        assertEquals(1, blackList.size());
        assertEquals(withVoucher, ((Number) blackList.get(0).get("FSOURCEBILLID")).longValue());
        // The accepted bill is written to _dapw with its org 12 and operation audit.
        List<Map<String, Object>> written = DapTestHost.rows("select fsourcebillid, forgid, fbilltype, foper from t_ar_finarbill_dapw");
        assertEquals(1, written.size());
        assertEquals(set, ((Number) written.get(0).get("FSOURCEBILLID")).longValue());
        assertEquals(12L, ((Number) written.get(0).get("FORGID")).longValue());
        assertEquals("audit", written.get(0).get("FOPER"));
    }
}
