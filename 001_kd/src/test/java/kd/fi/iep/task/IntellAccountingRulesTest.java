/*
 * Drives IntellAccountingExecPlan.intelSchemaHandler against IepHost. Each test registers how an
 * operation answers, creates a scheme and runs it once or twice through run. It then reads
 * IepHost.calls(), whose entries look like "audit ar_finarbill [11, 12]", and the detail,
 * operation and scheme log tables. A second run sees what the first run wrote, which is how the
 * handling of failed bills across runs is checked.
 */
package kd.fi.iep.task;

import static kd.fi.iep.task.IepHost.BILL;
import static kd.fi.iep.task.IepHost.ORG;
import static kd.fi.iep.task.IepHost.VCH_BILL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.iep.enums.ExecuteType;
import kd.fi.iep.util.IntelAccountingConstant;
import kd.fi.iep.util.IntellCacheHelper;
import kd.fi.iep.util.IntellExecuteUtil;

/** The rules the intelligent accounting runs rest on: failed bills and retries, the scheme lock, removed schemes, stop. */
class IntellAccountingRulesTest {

    /**
     * Passed as the fourth argument of IepHost.scheme. With "1" the next automatic run leaves out
     * a bill that failed before, as the first test shows; with "0" it audits that bill again, as
     * the second test shows.
     */
    private static final String IGNORE = "1";
    private static final String ALWAYS = "0";

    /**
     * Every test starts from a reset host that holds bills 11 and 12 of BILL and bill 21 of
     * VCH_BILL, all in ORG, so the audits below receive ids [11, 12].
     */
    @BeforeEach
    void host() {
        IepHost.reset();
        IepHost.bills(BILL, ORG, 11L, 12L);
        IepHost.bills(VCH_BILL, ORG, 21L);
    }

    /**
     * The task id "task-3" is what links a run to the sch_task saved in the removed-scheme test.
     */
    private static void run(ExecuteType type, Long... schemeIds) {
        new IntellAccountingExecPlan(Arrays.asList(schemeIds), "task-3", type).intelSchemaHandler();
    }

    /** The audit of the bills fails for bill 12 as long as failing[0] is set. */
    private static void auditFailsFor12(boolean[] failing) {
        // The handler reads failing[0] on every call, not at registration, so a test can clear it
        // between runs.
        OperationServiceHelper.registerOperation(BILL, "audit", (ids, objs, option) -> {
            List<Object> done = new ArrayList<>(Arrays.asList(ids));
            OperationResult result = IepHost.success();
            // done holds Objects, so remove(12L) removes the Long 12 rather than an index. With
            // ids [11, 12] and failing set, only 11 is reported as a success and 12 gets the
            // error. When failing is clear, the && stops before remove is called.
            if (failing[0] && done.remove(12L)) {
                result.addErrorInfo(new OperateErrorInfo(12L, "余额不足", ErrorLevel.Error));
            }
            result.getSuccessPkIds().addAll(done);
            return result;
        });
    }

    /**
     * Each detail log becomes "srcbillid|srcbillnumber|execstatus|execdetail", e.g. "12|B12|3|…"
     * for the failed bill.
     */
    private static List<String> failLogs() {
        List<String> logs = new ArrayList<>();
        for (DynamicObject log : QueryServiceHelper.query("iep_intellexecdetaillog", "srcbillid,srcbillnumber,execstatus,execdetail", null)) {
            logs.add(log.get("srcbillid") + "|" + log.get("srcbillnumber") + "|" + log.get("execstatus") + "|" + log.get("execdetail"));
        }
        return logs;
    }

    @Test
    void aFailedBillIsLoggedAndIgnoredByTheNextAutomaticRun() {
        auditFailsFor12(new boolean[] {true});
        IepHost.scheme(7L, -2, -1, IGNORE, new String[] {BILL, "audit"});

        run(ExecuteType.AUTO, 7L);

        // Bill 12 is logged with status 3, and the operation summary counts 1 success and 1
        // failure out of the 2 bills fetched.
        assertEquals(Collections.singletonList("12|B12|3|余额不足"), failLogs());
        assertEquals(Collections.singletonList("3|1|1"),
            IepHost.rows("select fexecstatus, fsuccessbillqty, ffailbillqty from t_gl_intellopersumlog"));
        assertEquals(Collections.singletonList("3|本次方案执行共获取【2】条数据，成功【1】条，错误【1】条。"),
            IepHost.rows("select fexecstatus, fexecutedetails from t_gl_intellschemasumlog"));

        // With IGNORE the second automatic run leaves bill 12 out, so only [11] is audited.
        run(ExecuteType.AUTO, 7L);

        assertEquals(Arrays.asList("audit ar_finarbill [11, 12]", "audit ar_finarbill [11]"), IepHost.calls());
    }

    @Test
    void aFailedBillThatSucceedsLaterLosesItsFailLog() {
        boolean[] failing = {true};
        auditFailsFor12(failing);
        IepHost.scheme(7L, -2, -1, ALWAYS, new String[] {BILL, "audit"});
        run(ExecuteType.AUTO, 7L);
        // Clearing the flag lets bill 12 pass on the second run, which audits it again because the
        // scheme uses ALWAYS.
        failing[0] = false;

        run(ExecuteType.AUTO, 7L);

        assertEquals(Arrays.asList("audit ar_finarbill [11, 12]", "audit ar_finarbill [11, 12]"), IepHost.calls());
        assertTrue(failLogs().isEmpty());
    }

    @Test
    void aBillsSuccessInAnotherOperationKeepsItsFailLog() {
        auditFailsFor12(new boolean[] {true});
        // Bill 12 fails only the audit, and its audit fail log survives the scheme's second
        // operation, submit.
        IepHost.scheme(7L, -2, -1, IGNORE, new String[] {BILL, "audit"}, new String[] {BILL, "submit"});

        run(ExecuteType.AUTO, 7L);

        assertEquals(Collections.singletonList("12|B12|3|余额不足"), failLogs());
    }

    @Test
    void billsRunOneByOneThatFailAgainCountTheirRuns() {
        // The empty OperationResult names no bill as a success or an error.
        OperationServiceHelper.registerOperation(BILL, "audit", (ids, objs, option) -> new OperationResult());
        DynamicObject scheme = IepHost.scheme(7L, -2, -1, ALWAYS, new String[] {BILL, "audit"});
        // Marks the first operation to run bills one by one; the scheme is saved again so the run
        // reads the change.
        scheme.getDynamicObjectCollection("operationentry").get(0).set("issingle", true);
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        run(ExecuteType.AUTO, 7L);

        run(ExecuteType.AUTO, 7L);

        List<String> logs = new ArrayList<>();
        for (DynamicObject log : QueryServiceHelper.query("iep_intellexecdetaillog", "srcbillid,execnumber", null, "srcbillid")) {
            logs.add(log.get("srcbillid") + "|" + log.get("execnumber"));
        }
        // After two runs each bill has a single detail log with execnumber 1; the rows are ordered
        // by srcbillid.
        assertEquals(Arrays.asList("11|1", "12|1"), logs);
    }

    @Test
    void aSchemeStillRunningElsewhereFailsThisRun() {
        IepHost.scheme(7L, -2, -1, ALWAYS, new String[] {BILL, "audit"});
        // Taking the scheme's executing lock here makes the run find it held; try-with-resources
        // releases the lock once run returns.
        try (DLock running = DLock.create(IntelAccountingConstant.getIntellSchemaExecutingKey(7L))) {
            running.tryLock();

            run(ExecuteType.MANUAL, 7L);
        }

        // No operation runs. The scheme log gets status 3 with the still-running message, and the
        // operation log gets the lock failure detail.
        assertTrue(IepHost.calls().isEmpty());
        assertEquals(Collections.singletonList("3|方案还在执行中,本次执行失败"),
            IepHost.rows("select fexecstatus, fexecutedetails from t_gl_intellschemasumlog"));
        assertEquals(Collections.singletonList("获取锁失败"), IepHost.rows("select fexecdetail from t_gl_intellopersumlog"));
    }

    @Test
    void aRemovedSchemeDisablesTheScheduleThatRunsIt() {
        // Scheme 8 is never created; the sch_task with the run's task id "task-3" names the
        // schedule to disable, "schedule-3".
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("sch_task");
        task.set("id", "task-3");
        task.set("schedule", "schedule-3");
        SaveServiceHelper.save(new DynamicObject[] {task});

        run(ExecuteType.AUTO, 8L);

        assertEquals(Collections.singletonList("disable sch_schedule [schedule-3]"), IepHost.calls());
        assertTrue(ServiceFactory.getService(ScheduleManager.class).isDisabled("schedule-3"));
    }

    @Test
    void aStopAskedForWhileRunningStopsTheSchemeBeforeItsNextOperation() {
        OperationServiceHelper.registerOperation(BILL, "audit", (ids, objs, option) -> {
            // The stop flag for scheme 7 is set while the audit runs, so the audit completes but
            // buildvoucher on VCH_BILL is never called.
            IntellCacheHelper.getDistributeCache().put(IntellExecuteUtil.getStopFlagKey(7L), "stop");
            return IepHost.success(ids);
        });
        IepHost.scheme(7L, -2, -1, ALWAYS, new String[] {BILL, "audit"}, new String[] {VCH_BILL, "buildvoucher"});

        run(ExecuteType.MANUAL, 7L);

        assertEquals(Collections.singletonList("audit ar_finarbill [11, 12]"), IepHost.calls());
        // Status 4 and the stop notice lead the summary, which still counts the 2 bills that the
        // audit processed.
        assertEquals(Collections.singletonList("4|该方案已手动中止执行。本次方案执行共获取【2】条数据，成功【2】条，错误【0】条。"),
            IepHost.rows("select fexecstatus, fexecutedetails from t_gl_intellschemasumlog"));
    }
}
