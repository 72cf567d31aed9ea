/*
 * Runs TmcScheduleTask over ScheduleHost's data, passing type "1" and the schemes as a list of
 * maps keyed "Id" under "intellSchemaidList". Each scheme's tasks run in order on the bills of its
 * orgs. Operation schemes are checked through the recorded operation calls and the summary, entry
 * and head log rows. A job scheme instead dispatches each task to the schedule service, and a
 * failing task is reported to the receiver.
 */
package kd.bos.ext.tmc.task;

import static kd.bos.ext.tmc.task.ScheduleHost.ORG;
import static kd.bos.ext.tmc.task.ScheduleHost.PAY;
import static kd.bos.ext.tmc.task.ScheduleHost.REC;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;

class TmcScheduleTaskTest {

    @BeforeEach
    void host() {
        ScheduleHost.reset();
        ScheduleHost.bills(PAY, ORG, 11L, 12L);
        // Bill 13 belongs to org 999, not ORG, so neither scheme is expected to touch it.
        ScheduleHost.bills(PAY, 999L, 13L);
        ScheduleHost.bills(REC, ORG, 21L);
        // Scheme 5 audits PAY and then generates vouchers, with task ids 500 and 501; scheme 6
        // submits REC, with task id 600.
        ScheduleHost.scheme(5L, PAY, "audit", "generatevoucher");
        ScheduleHost.scheme(6L, REC, "submit");
        // the voucher task takes the bills the accounting platform lists as waiting (iep_businesstask), the others all
        DynamicObject waiting = BusinessDataServiceHelper.newDynamicObject("iep_businesstask");
        // Only bill 12 is listed as waiting, so the voucher task is expected to get bill 12 alone.
        waiting.set("business", PAY);
        waiting.set("entityid", 12L);
        SaveServiceHelper.save(new DynamicObject[] {waiting});
    }

    private static void run(Object schemeIds) {
        Map<String, Object> params = new HashMap<>();
        params.put("type", "1");
        // Scheme ids are wrapped in maps under "Id"; noSchemesRunNothing also passes an empty list
        // and null here.
        params.put("intellSchemaidList", schemeIds);
        TmcScheduleTask task = new TmcScheduleTask();
        task.setTaskId("task-1");
        task.execute(RequestContext.get(), params);
    }

    @Test
    void eachSchemeRunsItsTasksOnTheBillsOfItsOrgsAndIsLogged() {
        run(Arrays.asList(Collections.singletonMap("Id", 5L), Collections.singletonMap("Id", 6L)));

        // Audit takes both ORG bills, voucher generation takes only the waiting bill, and submit
        // takes the one receivable bill.
        assertEquals(Arrays.asList("audit cas_paybill [11, 12]", "generatevoucher cas_paybill [12]", "submit cas_recbill [21]"),
            TaskFlowHost.calls());
        // The columns are scheme, operation, status, successes, failures and total. For example,
        // audit on 2 bills gives 2, 0 and 2.
        assertEquals(Arrays.asList("5|audit|2|2|0|2", "5|generatevoucher|2|1|0|1", "6|submit|2|1|0|1"),
            ScheduleHost.rows("select fschedule, foper, fexecstatus, fsuccessbillqty, ffailbillqty, fbillqty"
                + " from t_fcs_scheduleopersum_log order by fschedule, fexecstartdate, fid"));
        // Entries are keyed by task id, and fquantity matches the number of bills each task got:
        // 2, 1 and 1.
        assertEquals(Arrays.asList("500|2|2|本次方案执行共获取【2】条数据，成功【2】条，错误【0】条。", "501|2|1|本次方案执行共获取【1】条数据，成功【1】条，错误【0】条。",
            "600|2|1|本次方案执行共获取【1】条数据，成功【1】条，错误【0】条。"),
            ScheduleHost.rows("select ftaskid, fexecutestatus, fquantity, fexecutedetails from t_fcs_schedule_log_entry order by ftaskid"));
        // One head row is expected per scheme, with type 1 as passed, main task "task-1" and
        // result success.
        assertEquals(Arrays.asList("5|1|task-1|success", "6|1|task-1|success"),
            ScheduleHost.rows("select fschedule, ftype, fmaintaskid, fresult from t_fcs_schedule_log order by fschedule"));
    }

    @Test
    void noSchemesRunNothing() {
        // Neither an empty list nor null may lead to an operation call or a head log row.
        run(Collections.emptyList());
        run(null);

        assertTrue(TaskFlowHost.calls().isEmpty());
        assertTrue(ScheduleHost.rows("select fid from t_fcs_schedule_log").isEmpty());
    }

    @Test
    void aJobSchemeSendsEachTaskToTheScheduleServiceAndTellsTheReceiverOfOneThatFails() {
        DynamicObject scheme = ScheduleHost.scheme(8L, PAY, "reconcile", "report");
        // The scheme was already saved as an operation scheme, so it is switched to a job scheme
        // and saved again below.
        scheme.set("tasktype", "job");
        DynamicObjectCollection tasks = scheme.getDynamicObjectCollection("taskentry");
        // Only the first task names a class, and its JSON params are expected in the dispatched
        // job, with days read as 3.
        tasks.get(0).set("taskclassname", "kd.bos.ext.tmc.task.ReconcileTask");
        tasks.get(0).set("paramcontent", "{\"days\":3}");
        // "{days" is not valid JSON, so the second task is expected to fail and log status 3.
        tasks.get(1).set("paramcontent", "{days");
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        run(Collections.singletonList(Collections.singletonMap("Id", 8L)));

        List<String> rows = ScheduleHost.rows("select ftaskid, fexecutestatus, fexecutedetails from t_fcs_schedule_log_entry order by ftaskid");
        // The details of entry 800, after its "800|2|" prefix, hold the dispatched job's id, which
        // JobClient.getJob looks up.
        JobInfo job = JobClient.getJob(rows.get(0).substring("800|2|".length()));
        assertEquals(Arrays.asList("kd.bos.ext.tmc.task.ReconcileTask", 3), Arrays.asList(job.getTaskClassname(), job.getParams().get("days")));
        assertTrue(rows.get(1).startsWith("801|3|"));
        // The message repeats the failed entry's details, which start after the six-character
        // prefix "801|3|".
        assertEquals("S8 scheme 8：【report】任务执行异常，执行详情：" + rows.get(1).substring(6),
            MessageCenterServiceHelper.getSentMessages().get(0).getContent());
        // One failing task is enough to mark the scheme's whole run as failure.
        assertEquals(Collections.singletonList("failure"), ScheduleHost.rows("select fresult from t_fcs_schedule_log"));
    }
}
