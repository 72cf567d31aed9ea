/*
 * Tests the closing check that reconciles a fixed asset book with GL through the frm app's
 * ReconciliationService and records the outcome as a check item result under cache key "k1".
 * host() builds three periods and an asset book of org 7. It also builds an enabled GL book of the
 * same org whose current period is 1002 and whose asset book rows hold that asset book, and it
 * seeds one earlier success result. check() registers a stub that answers or throws, runs
 * IntellCheckService.executeOperate with the app, the cache key and reach period 1003, then reads
 * back every result kept under "k1". The tests compare the question sent to the stub, the recorded
 * items and the shared OperationResult.
 */
package kd.bos.ext.fi.operation.closeperiod;

import static kd.bos.ext.fi.fcm.CheckHost.ref;
import static kd.bos.ext.fi.fcm.CheckHost.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fcm.CheckHost;
import kd.bos.ext.fi.operation.closeperiod.result.CloseCheckItemResult;
import kd.bos.ext.fi.operation.closeperiod.result.ClosePeriodResultServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class IntellCheckServiceTest {

    /** The frm app's reconciliation with GL: answers, or throws the error code it is given. */
    public static class ReconciliationService {
        private final String errorCode;

        ReconciliationService(String errorCode) {
            this.errorCode = errorCode;
        }

        public String execute(String param) {
            if (errorCode != null) {
                throw new KDBizException(new ErrorCode(errorCode, "对账不平"), "{\"diff\":1}");
            }
            return "ok";
        }
    }

    private DynamicObject assetBook;

    private final OperationResult result = new OperationResult();

    @BeforeEach
    void host() {
        CheckHost.reset();
        // Periods 1001 to 1003 exist so a reach period of 1003 can resolve to 1002, the period the
        // stub is asked about.
        CheckHost.period(1001L, "2026-01", "2026-01-01", "2026-01-31");
        CheckHost.period(1002L, "2026-02", "2026-02-01", "2026-02-28");
        CheckHost.period(1003L, "2026-03", "2026-03-01", "2026-03-31");
        assetBook = save("fa_assetbook", "number", "FA7", "org", ref("bos_org", 7L));
        DynamicObject glBook = BusinessDataServiceHelper.newDynamicObject("gl_accountbook");
        glBook.set("org", ref("bos_org", 7L));
        glBook.set("enable", "1");
        glBook.set("curperiod", ref("bd_period", 1002L));
        DynamicObjectCollection assetBooks = glBook.getDynamicObjectCollection("assetbook");
        DynamicObject row = new DynamicObject(assetBooks.getDynamicObjectType());
        row.set("fbasedataid", assetBook);
        assetBooks.add(row);
        SaveServiceHelper.save(new DynamicObject[]{glBook});
        // Cleared, then seeded with one success, so results recorded by check() start at index 1
        // and each check adds to the same list.
        ClosePeriodResultServiceHelper.clear("k1");
        ClosePeriodResultServiceHelper.recordItemResult("k1", Collections.singletonList(
                CloseCheckItemResult.buildSuccess("账簿检查", "", null, null, null)));
        result.setSuccess(true);
    }

    private List<CloseCheckItemResult> check(String app, String errorCode) {
        // Registered again on each call, with a stub that answers according to this call's
        // errorCode.
        DispatchServiceHelper.registerService("fi", "frm", "ReconciliationService", new ReconciliationService(errorCode));
        OperateOption option = OperateOption.create();
        option.setVariableValue("bizapp", app);
        option.setVariableValue("closeCacheKey", "k1");
        option.setVariableValue("reachperiod", "1003");
        // Only the asset book is passed as a data entity; org and book id in the question come
        // from it.
        IntellCheckService.executeOperate(new DynamicObject[]{assetBook}, option, result);
        return ClosePeriodResultServiceHelper.getResults("k1");
    }

    @Test
    void anAssetBookIsReconciledWithGlForThePeriodBeforeTheOneToReach() {
        List<CloseCheckItemResult> items = check("fa", "2");

        // The first dispatch call's first parameter is a JSON string holding periodId, bizBookId
        // and orgId.
        JSONObject asked = JSON.parseObject((String) DispatchServiceHelper.getCalls().get(0).params[0]);
        assertEquals(1002L, asked.getLongValue("periodId"));
        assertEquals(assetBook.getPkValue(), asked.getLong("bizBookId"));
        assertEquals(7L, asked.getLongValue("orgId"));
        assertEquals(2, items.size());
        // Index 1 because index 0 is the success seeded in host().
        CloseCheckItemResult failed = items.get(1);
        assertEquals("本期与总账对账不平", failed.getCheckItem());
        assertEquals("0", failed.getCheckState());
        // With error code "2" the failed item links to the reconciliation result form and carries
        // the exception text as its query.
        assertEquals("frm_reconciliation_rst_fst", failed.getFormNumber());
        assertEquals("{\"diff\":1}", failed.getFormQuery());
        assertFalse(result.isSuccess());
    }

    @Test
    void aBalancedOrErringReconciliationIsRecordedAndGlIsNotReconciled() {
        // Trace: seeded item, then a balanced fa check with state "1", then an erring fa check,
        // give three results.
        assertEquals("1", check("fa", null).get(1).getCheckState());
        CloseCheckItemResult erred = check("fa", "7").get(2);
        assertEquals("对账不平", erred.getMessage());
        // Error code "7" still records a failed item, with the error message but no form to open.
        assertNull(erred.getFormNumber());
        check("gl", null);
        // The gl check adds no item and makes no dispatch call, so the counts stay at three
        // results and two calls.
        assertEquals(3, ClosePeriodResultServiceHelper.getResults("k1").size());
        assertTrue(DispatchServiceHelper.getCalls().size() == 2);
    }
}
