/*
 * Runs two schemes by hand through the execution plan and checks the operations it calls, the
 * operation and scheme logs, the day's completion counts and the notice sent. Scheme 5 audits two
 * receivable bills, builds vouchers for one payable bill, and notifies USER by email on success or
 * failure. Scheme 6 pulls one relation record and has no notification settings.
 */
package kd.fi.iep.task;

import static kd.fi.iep.task.IepHost.BILL;
import static kd.fi.iep.task.IepHost.ICT;
import static kd.fi.iep.task.IepHost.ORG;
import static kd.fi.iep.task.IepHost.USER;
import static kd.fi.iep.task.IepHost.VCH_BILL;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.iep.enums.ExecuteType;

class IntellAccountingExecPlanTest {

    @BeforeEach
    void host() {
        IepHost.reset();
        IepHost.bills(BILL, ORG, 11L, 12L);
        IepHost.bills(VCH_BILL, ORG, 21L);
        IepHost.bills(ICT, ORG, 31L);
        PermissionServiceHelper.grantPermission(USER, "ict", ICT, "47150e89000000ac", Collections.singletonList(ORG));
        DynamicObject scheme = IepHost.scheme(5L, -2, -1, "0", new String[] {BILL, "audit"}, new String[] {VCH_BILL, "buildvoucher"});
        scheme.set("notificationtypes", "email");
        scheme.set("notificationconditions", "success,fail");
        DynamicObjectCollection users = scheme.getDynamicObjectCollection("notificationusers");
        DynamicObject user = new DynamicObject(users.getDynamicObjectType());
        user.set("fbasedataid_id", USER);
        users.add(user);
        // scheme() already saved the scheme, so it is saved again to store the notification
        // settings.
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        IepHost.scheme(6L, -2, -1, "0", new String[] {ICT, "pullacct"});
    }

    @Test
    void eachOperationRunsThroughItsExecutorAndTheSchemesAreLogged() {
        new IntellAccountingExecPlan(Arrays.asList(5L, 6L), "task-2", ExecuteType.MANUAL).intelSchemaHandler();

        // The voucher build is called on ai_vchtemplate with the payable bill's id, not on the
        // payable entity.
        assertEquals(Arrays.asList("audit ar_finarbill [11, 12]", "buildvoucher ai_vchtemplate [21]", "pullacct ict_relacctrecord [31]"),
            IepHost.calls());
        // Both operation logs have status 2; the audit counts two successes and the voucher build
        // one.
        assertEquals(Arrays.asList("5|ar_finarbill|audit|2|2|0", "5|ap_finapbill|buildvoucher|2|1|0"),
            IepHost.rows("select fintelschemaid, fbussiness, foper, fexecstatus, fsuccessbillqty, ffailbillqty"
                + " from t_gl_intellopersumlog where fintelschemaid = 5 order by fexecstartdate, fid"));
        assertEquals(Collections.singletonList("5|2|3|本次方案执行共获取【3】条数据，成功【3】条，错误【0】条。"),
            IepHost.rows("select fintelschemaid, fexecstatus, fquantity, fexecutedetails from t_gl_intellschemasumlog where fintelschemaid = 5"));
        // Each scheme's completion count is 1 after one run.
        assertEquals(Arrays.asList("5|1", "6|1"), IepHost.rows("select fid, fcompcount from t_iep_todaycomplete order by fid"));

        List<MessageInfo> messages = MessageCenterServiceHelper.getSentMessages();
        // Only scheme 5 has notification settings, so one message is sent, naming its operations
        // by their registered names.
        assertEquals(1, messages.size());
        assertEquals("智能方案【scheme 5】的【审核,生成凭证】任务执行成功。", messages.get(0).getContent());
        assertEquals(Collections.singletonList(USER), messages.get(0).getUserIds());
        assertEquals("email", messages.get(0).getNotifyType());
    }
}
