/*
 * Checks the whole path of the event-building list operation. The first invoke opens the parameter
 * form. Closing that form with the chosen values creates a request task and runs the operation on
 * the selected bills on another thread. The test reuses the host and rule of the posting test,
 * prepares the two task link tables and then passes the form's returned map to closedCallBack. It
 * checks the success tip, the new task row, the org links and the options of the dispatched
 * operation.
 */
package kd.bos.ext.fi.ai.v2.fah.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.ai.DapTestHost;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class BuildEventAndXLATest {

    @Test
    void theParametersGivenStartTheEventTaskOnTheSelectedBills() throws Exception {
        ListView view = BuildAcctJEAndPostToGLTest.host();
        DapTestHost.register(DapTestHost.BILL);
        BuildAcctJEAndPostToGLTest.dispatchRule();
        // Both link tables are recreated empty, each with a link id, the task id and a base-data
        // id stored as text.
        for (String table : new String[] {"t_fah_request_task_bill", "t_fah_request_task_org"}) {
            DB.execute(DBRoute.of("ai"), "drop table if exists " + table);
            DB.execute(DBRoute.of("ai"), "create table " + table + " (fpkid bigint, fid bigint, fbasedataid varchar(50))");
        }
        BuildEventAndXLA operate = DapTestHost.operate(new BuildEventAndXLA(), view, "buildeventandxla");
        assertFalse(operate.invoke().isSuccess());
        assertEquals("fah_evt_create_param", DapTestHost.lastShown(view).getFormId());

        Map<String, String> parameters = new HashMap<>();
        // pageId ties the callback back to this list view.
        parameters.put("pageId", view.getPageId());
        parameters.put("entityId", DapTestHost.BILL);
        parameters.put("operateKey", "buildeventandxla");
        // radiogroup_bill 1 comes back below as iscustom 0, and radiogroup_op 3 becomes both
        // tasktype 3 and buildeventmode 3.
        parameters.put("radiogroup_bill", "1");
        parameters.put("radiogroup_op", "3");
        operate.closedCallBack(new ClosedCallBackEvent(this, "fah_evt_create_param", parameters));

        assertEquals("已提交创建事件任务，请稍后刷新页面或联查事件查看创建结果", view.getNotifications("success").get(0));
        // The task is found by its type, 3, which was taken from radiogroup_op.
        DynamicObject task = QueryServiceHelper.queryOne("fah_request_task", "id,status,tasktype,requestbillcnt",
                new QFilter("tasktype", "=", "3").toArray());
        // A new task has status 0, and requestbillcnt counts the two selected bills.
        assertEquals("0", task.getString("status"));
        assertEquals(2, task.getInt("requestbillcnt"));
        // The org link table holds the orgs of the selected bills, 11 and 12, compared as a set
        // because the row order is not fixed.
        assertEquals(new HashSet<>(java.util.Arrays.asList("11", "12")), new HashSet<>(DB.query(DBRoute.of("ai"),
                "select fbasedataid from t_fah_request_task_org", rs -> {
                    java.util.List<String> orgs = new java.util.ArrayList<>();
                    while (rs.next()) {
                        orgs.add(rs.getString(1));
                    }
                    return orgs;
                })));
        for (Thread once : Thread.getAllStackTraces().keySet()) {
            if ("BuildEventAndXLA".equals(once.getName())) {
                once.join(); // the operation's once-thread (ThreadPools.executeOnce) ends before we read its call
            }
        }
        // The operation is dispatched on both bill ids, with an option that carries the new task's
        // id.
        OperationServiceHelper.OperateCall call = OperationServiceHelper.getCalls().get(0);
        assertEquals("buildeventandxla", call.operationKey);
        assertEquals(2, call.ids.length);
        OperateOption option = call.option;
        assertEquals(task.getString("id"), option.getVariableValue("taskid"));
        assertEquals("3", option.getVariableValue("buildeventmode"));
        assertEquals("0", option.getVariableValue("iscustom"));
    }
}
