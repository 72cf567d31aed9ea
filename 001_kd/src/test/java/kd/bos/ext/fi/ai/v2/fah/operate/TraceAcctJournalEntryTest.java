/*
 * Checks tracing from bills to their subledger entries. One linked entry opens as a single
 * fah_subledger bill in view status. Several entries open as a fah_subledger list limited to their
 * ids. An empty selection, or a bill without a link, gives a tip. Each test starts with two saved
 * bills, and every trace call opens a new list view.
 */
package kd.bos.ext.fi.ai.v2.fah.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.ext.fi.ai.DapTestHost;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;

class TraceAcctJournalEntryTest {

    private long first;

    private long second;

    @BeforeEach
    void host() {
        DapTestHost.reset();
        first = DapTestHost.saveBill("AR-001");
        second = DapTestHost.saveBill("AR-002");
    }

    /**
     * A new view for each call keeps the last shown form and the tips of each trace apart.
     */
    private ListView trace(Long... selected) {
        ListView view = DapTestHost.listView(selected);
        DapTestHost.operate(new TraceAcctJournalEntry(), view, "traceacctjournalentry").invoke();
        return view;
    }

    @Test
    void oneSubledgerOpensInViewAndSeveralOpenAsAList() {
        DapTestHost.track(first, 9001L);
        // With only the first bill tracked to 9001, the single entry opens by its primary key.
        BillShowParameter one = (BillShowParameter) DapTestHost.lastShown(trace(first));
        assertEquals("fah_subledger", one.getFormId());
        assertEquals(9001L, one.getPkId());
        assertEquals(OperationStatus.VIEW, one.getStatus());

        DapTestHost.track(second, 9002L);
        // Once both bills are tracked, there are two entries, so the list form is used with both
        // ids.
        ListShowParameter several = (ListShowParameter) DapTestHost.lastShown(trace(first, second));
        assertEquals("fah_subledger", several.getBillFormId());
        assertEquals(new HashSet<>(Arrays.asList(9001L, 9002L)), new HashSet<>(several.getLinkQueryPkIds()));
    }

    @Test
    void nothingSelectedOrNoSubledgerIsTold() {
        assertEquals("请选择需要联查的数据", trace().getNotifications("tip").get(0));
        // In this test the first bill is not tracked, because each test resets the host.
        assertEquals("单据没有关联的子分类账。", trace(first).getNotifications("tip").get(0));
    }
}
