/*
 * Drives ScheduleExecPlan through the edge cases of a scheme run and checks what it leaves in the
 * log tables, the message center and the operation calls. Each test starts from a reset host that
 * holds bills 11 and 12 of PAY under ORG and scheme 5, which audits them. run builds the plan for
 * the listed scheme ids under task id "task-1" with the AUTO type, then executes it in the test
 * thread. The assertions read results back through QueryServiceHelper, through SQL via
 * ScheduleHost.rows, and through TaskFlowHost.calls, which reads the same record of
 * OperationServiceHelper.
 */
package kd.bos.ext.tmc.task;

import static kd.bos.ext.tmc.task.ScheduleHost.ORG;
import static kd.bos.ext.tmc.task.ScheduleHost.PAY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.tmc.enums.ScheduleExecuteType;
import kd.bos.ext.tmc.utils.constant.ScheduleProposalConstant;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/** The rules the schedule schemes rest on: failed bills, no data, a scheme gone, a scheme still running. */
class ScheduleExecuteRulesTest {

    @BeforeEach
    void host() {
        // reset has to come first, because it clears the stored objects, the recorded operations
        // and the sent messages; otherwise an earlier test would leak into the counts asserted
        // here.
        ScheduleHost.reset();
        ScheduleHost.bills(PAY, ORG, 11L, 12L);
        ScheduleHost.scheme(5L, PAY, "audit");
    }

    private static void run(Long... schemeIds) {
        new ScheduleExecPlan(Arrays.asList(schemeIds), "task-1", ScheduleExecuteType.AUTO).scheduleExecute();
    }

    @Test
    void aBillTheOperationRefusesIsLoggedFailedAndTheReceiverTold() {
        // The audit accepts bill 11 and refuses bill 12 whatever ids it is given, which yields one
        // success and one error out of two bills.
        OperationServiceHelper.registerOperation(PAY, "audit", (ids, objs, option) -> {
            OperationResult result = new OperationResult();
            result.getSuccessPkIds().add(11L);
            OperateErrorInfo error = new OperateErrorInfo("", ErrorLevel.Error, 12L);
            error.setMessage("余额不足");
            result.addErrorInfo(error);
            return result;
        });
        run(5L);

        // Each detail row becomes "billid|result|exception", with a null exception shown as empty
        // and the rows sorted so the insert order doesn't matter. Bill 11 expects result 2; bill
        // 12 expects result 3 and the refusal text.
        assertEquals(Arrays.asList("11|2|", "12|3|余额不足"), QueryServiceHelper.query("fcs_scheduledetail_log",
            "srcbillid,result,exception", null).stream().map(r -> r.get("srcbillid") + "|" + r.get("result") + "|"
            + (r.get("exception") == null ? "" : r.get("exception"))).sorted().collect(Collectors.toList()));
        // One entry is expected for the task, with status 3 and a summary of 2 fetched, 1 success
        // and 1 error. The head row is failure because one bill failed.
        assertEquals(Collections.singletonList("3|本次方案执行共获取【2】条数据，成功【1】条，错误【1】条。|failure"), ScheduleHost.rows(
            "select e.fexecutestatus, e.fexecutedetails, l.fresult from t_fcs_schedule_log_entry e join t_fcs_schedule_log l on l.fid = e.fid"));
        List<MessageInfo> messages = MessageCenterServiceHelper.getSentMessages();
        assertEquals(1, messages.size());
        assertEquals("S5 scheme 5：【audit】任务执行异常。执行详情：本任务执行成功【1】条数据，异常【1】条数据。", messages.get(0).getContent());
        assertEquals(Collections.singletonList(ScheduleHost.RECEIVER), messages.get(0).getUserIds());
    }

    @Test
    void noBillOfTheSchemeFailsTheTaskWithItsReason() {
        // Scheme 7 works on an entity that has no saved bills, so the run finds nothing to operate
        // on.
        ScheduleHost.scheme(7L, "cas_transferbill", "audit");
        run(7L);

        assertTrue(TaskFlowHost.calls().isEmpty());
        // The reason names the scheme's entity and its operation key run together,
        // cas_transferbill followed by audit.
        assertEquals(Collections.singletonList("3|未获取到符合该方案【cas_transferbillaudit】操作的前置条件的数据。"),
            ScheduleHost.rows("select fexecstatus, fexecdetail from t_fcs_scheduleopersum_log"));
    }

    @Test
    void aSchemeGoneDisablesItsScheduleAndStopsTheRun() {
        // This sch_task record ties the task id "task-1" passed by run to schedule-1, the schedule
        // the run is expected to disable.
        DynamicObject schTask = BusinessDataServiceHelper.newDynamicObject("sch_task");
        schTask.set("id", "task-1");
        schTask.set("schedule", "schedule-1");
        SaveServiceHelper.save(new DynamicObject[] {schTask});
        // Id 99 has no saved scheme. Putting it before 5 shows that scheme 5 is not run either,
        // since no head log row appears.
        run(99L, 5L);

        assertEquals(Collections.singletonList("disable sch_schedule [schedule-1]"), TaskFlowHost.calls());
        assertTrue(ServiceFactory.getService(ScheduleManager.class).isDisabled("schedule-1"));
        assertTrue(ScheduleHost.rows("select fid from t_fcs_schedule_log").isEmpty());
    }

    @Test
    void aSchemeStillRunningIsNotRunAgain() {
        // Holding the scheme's executing lock makes scheme 5 look still running.
        // try-with-resources releases the lock once the run returns.
        try (DLock lock = DLock.create(ScheduleProposalConstant.geScheduleSchemaExecutingKey(5L))) {
            assertTrue(lock.tryLock());
            run(5L);
        }

        assertTrue(TaskFlowHost.calls().isEmpty());
        assertEquals(Collections.singletonList("3|方案还在执行中,本次执行失败。|failure"), ScheduleHost.rows(
            "select e.fexecutestatus, e.fexecutedetails, l.fresult from t_fcs_schedule_log_entry e join t_fcs_schedule_log l on l.fid = e.fid"));
    }
}
