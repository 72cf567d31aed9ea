/*
 * Runs IntellExceTask.execute the way a schedule job would: a parameter map holds the run type and
 * a list of scheme ids. Each test then checks which audits ran and what landed in the scheme log
 * and the day-completion tables. Scheme 1 has the window 0..WHOLE_DAY and scheme 2 the window
 * -2..-1, and an automatic run treats the two differently.
 */
package kd.fi.iep.task;

import static kd.fi.iep.task.IepHost.BILL;
import static kd.fi.iep.task.IepHost.ORG;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class IntellExceTaskTest {

    /**
     * 86399 is 24 × 3600 − 1, the last second of a day, so the window 0..86399 covers every second
     * of it.
     */
    private static final int WHOLE_DAY = 86399;

    private final IntellExceTask task = new IntellExceTask();

    @BeforeEach
    void host() {
        IepHost.reset();
        task.setTaskId("task-1");
        IepHost.bills(BILL, ORG, 11L, 12L);
        // Bill 13 belongs to org 999, and no audit call below includes it.
        IepHost.bills(BILL, 999L, 13L);
        IepHost.scheme(1L, 0, WHOLE_DAY, "0", new String[] {BILL, "audit"});
        IepHost.scheme(2L, -2, -1, "0", new String[] {BILL, "audit"});
    }

    /** The schedule host runs the task with its job's parameters: type 1 manual, else automatic. */
    private void run(String type, Long... schemeIds) {
        List<Map<String, Object>> schemes = new ArrayList<>();
        for (Long id : schemeIds) {
            // Each scheme id goes into a one-entry map under the key "Id".
            schemes.add(Collections.singletonMap("Id", id));
        }
        Map<String, Object> params = new HashMap<>();
        params.put("type", type);
        params.put("intellSchemaidList", schemes);
        task.execute(RequestContext.get(), params);
    }

    @Test
    void anAutomaticRunSkipsTheSchemeInItsStopTimeAndRebuildsTheDaysCompletion() {
        Timestamp yesterday = new Timestamp(System.currentTimeMillis() - 24L * 3600 * 1000);
        // A completion row from yesterday, with an entry for scheme 9, which the run has to
        // replace rather than add to.
        DB.execute(DBRoute.of("fi"), "insert into t_iep_todaycomplete values (9, 4, ?)", new Object[] {yesterday});
        DB.execute(DBRoute.of("fi"), "insert into t_iep_todaycompentry (fentryid, fid, fintelschemaid, fexeccount) values (90, 9, 9, 4)");

        run("0", 1L, 2L);

        // Scheme 1 lies inside its window and is skipped, so only scheme 2 audits.
        assertEquals(Collections.singletonList("audit ar_finarbill [11, 12]"), IepHost.calls());
        assertEquals(Collections.singletonList("2|2|0|2|本次方案执行共获取【2】条数据，成功【2】条，错误【0】条。"),
            IepHost.rows("select fintelschemaid, fexecstatus, ftype, fquantity, fexecutedetails from t_gl_intellschemasumlog"));
        // Only today's rows remain: completion row 2 and one entry for scheme 2's audit with exec
        // count 2.
        assertEquals(Collections.singletonList("2|1"), IepHost.rows("select fid, fcompcount from t_iep_todaycomplete"));
        assertEquals(Collections.singletonList("2|ar_finarbill|audit|审核|2"),
            IepHost.rows("select fintelschemaid, fbusiness, fopernumber, fopername, fexeccount from t_iep_todaycompentry"));
    }

    @Test
    void aManualRunRunsEverySchemeWhateverItsStopTime() {
        run("1", 1L, 2L);

        assertEquals(Arrays.asList("audit ar_finarbill [11, 12]", "audit ar_finarbill [11, 12]"), IepHost.calls());
        assertEquals(Arrays.asList("1|2|1", "2|2|1"),
            IepHost.rows("select fintelschemaid, fexecstatus, ftype from t_gl_intellschemasumlog order by fintelschemaid"));
    }

    @Test
    void noParametersRunNothing() {
        // With neither a type nor a scheme list, execute runs no scheme and writes no log.
        task.execute(RequestContext.get(), new HashMap<>());

        assertTrue(IepHost.calls().isEmpty());
        assertTrue(IepHost.rows("select fid from t_gl_intellschemasumlog").isEmpty());
    }
}
