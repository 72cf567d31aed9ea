package kd.bos.ext.fi.operation.closeperiod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.fcm.CheckHost;
import kd.bos.ext.fi.fcm.mservice.CheckItemDetail;
import kd.bos.ext.fi.fcm.plugins.BillHadGenVoucherPlugin;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Each test starts from a fresh CloseHost. Books 11 to 15 all start in period 1001, and book 11 is
 * the only one that passes every validator.
 */
class ClosePeriodServiceTest {

    private CloseHost host;

    @BeforeEach
    void host() throws Exception {
        host = new CloseHost();
    }

    @Test
    void closingMovesThePassingBookToTheNextPeriodAndLogsIt() throws Exception {
        // The validators judge each book on its own, so one refused book does not stop the others.
        OperationResult result = host.close(11, 12, 13, 14, 15);

        // A single refused book is enough to mark the whole result as failed, even though book 11
        // still closes.
        assertFalse(result.isSuccess());
        // Closing advances a book one period, from 1001 to 1002.
        assertEquals(1002L, host.period(11));
        for (long org = 12; org <= 15; org++) {
            assertEquals(1001L, host.period(org), "book of " + org + " stays");
        }
        Map<Long, String> errors = host.errors(result);
        // The refusal map is keyed by org. The test in ClosePeriodLockValidatorTest shows 14 is
        // refused as locked elsewhere, and BookInitializeTest shows 13 has no book information.
        assertEquals(new HashSet<>(Arrays.asList(12L, 13L, 14L, 15L)), errors.keySet());
        assertEquals("账簿未结束初始化，不能结账", errors.get(15L));
        // The lock on a closed book is released afterwards, so a later closing can take it again.
        assertFalse(DataMutex.isLocked(host.books.get(11L).toString(), "ar_closeperiod", "ar_init"), "its lock is released");
        List<String> logs = host.logs();
        // The log is keyed by org. For a success it records the book number and the periods before
        // and after; for a refusal it records the refusal reason.
        assertTrue(logs.contains("11:编号AR-11，结账成功，操作前期间: 2026-01，操作后期间: 2026-02") && logs.contains("14:当前组织正在结账中"), logs.toString());
        // Period 1003 has to exist before book 11 can move past 1002.
        CheckHost.period(1003L, "2026-03", "2026-03-01", "2026-03-31");
        // The current period is read again on each run. From 1002 this run reaches 1003.
        host.close(11);
        assertEquals(1003L, host.period(11), "a second run closes February, not January again");
    }

    @Test
    void checksRunInTheTransactionWhenTheAppSaysSoAndASuggestionDoesNotStopTheClosingNorARefusedBookTheOthers() throws Exception {
        DynamicObject register = DataStore.select("bd_bookregister", null).get(0);
        register.set("validatebeforetx", false);
        SaveServiceHelper.save(new DynamicObject[]{register});
        CheckItemDetail suggestion = CheckHost.item(1L, "单据生成凭证", BillHadGenVoucherPlugin.class.getName(), true);
        // Suggest type 1 turns a failed check item into a suggestion. Book 12 then closes, with an
        // Info entry in place of a refusal.
        suggestion.setSuggestType(1);
        // The bizobj parameter points the check at the first stored fcm_checkingbill.
        suggestion.setPluginDefineParams(Collections.singletonMap("bizobj", DataStore.select("fcm_checkingbill", null).get(0).getPkValue()));
        CheckHost.checkItems(suggestion);

        OperationResult result = host.close(11, 12, 15);

        assertFalse(result.isSuccess());
        assertEquals(1002L, host.period(11));
        assertEquals(1002L, host.period(12));
        assertEquals(1001L, host.period(15));
        assertEquals("账簿未结束初始化，不能结账", host.errors(result).get(15L));
        // The suggestion is the first entry in the overall error list, ahead of the refusal of 15.
        OperateErrorInfo suggested = result.getAllErrorInfo().get(0);
        assertEquals(host.books.get(12L), suggested.getPkValue());
        assertEquals(ErrorLevel.Info, suggested.getLevel());
        assertEquals("单据生成凭证", suggested.getTitle());
        List<String> logs = host.logs();
        // A suggestion is logged under its org just as a refusal is.
        assertTrue(logs.contains("15:账簿未结束初始化，不能结账") && logs.contains("12:" + suggested.getMessage()), logs.toString());
    }
}
