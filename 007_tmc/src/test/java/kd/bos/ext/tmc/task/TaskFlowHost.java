/*
 * Sets up the platform the task flow tests meet, and reads back what the code under test did.
 * reset registers PAY and JOURNAL as bill types, saves bills 11, 12, 31 and 32, and links each pay
 * bill to one journal. operation replaces how an operation answers, and taskFlow builds an unsaved
 * flow. calls, logs and progressClosed report the recorded operation calls, the detail logs passed
 * to the dispatch service, and the list view after the close callback.
 */
package kd.bos.ext.tmc.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The platform as the task flows meet it: bills, their links, the operations' pipelines, the log service. */
public final class TaskFlowHost {

    public static final String PAY = "cas_paybill";
    public static final String JOURNAL = "cas_bankjournal";

    private TaskFlowHost() {
    }

    /** Bills 11, 12 of PAY (bill number B11, ...), linked to the journals 31, 32. */
    public static void reset() {
        // Clears the data store and every recorded call and link, so calls and logs report only
        // the current test.
        DataStore.clear();
        OperationServiceHelper.reset();
        DispatchServiceHelper.reset();
        BFTrackerServiceHelper.reset();
        RequestContext.set(new RequestContext());
        for (String entity : new String[] {PAY, JOURNAL}) {
            // Registering billno as the bill number field is what puts "B11" and the other numbers
            // into the detail logs.
            BillEntityType type = new BillEntityType(entity);
            type.setBillNo("billno");
            EntityMetadataCache.registerDataEntityType(type);
        }
        for (long id : new long[] {11L, 12L, 31L, 32L}) {
            // Ids below 30 become pay bills and the rest journals: 11 and 12 are PAY, 31 and 32
            // are JOURNAL.
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(id < 30 ? PAY : JOURNAL);
            bill.set("id", id);
            bill.set("billno", "B" + id);
            SaveServiceHelper.save(new DynamicObject[] {bill});
        }
        // Cross-bill tasks follow these links to reach journal 31 from pay bill 11 and journal 32
        // from pay bill 12.
        BFTrackerServiceHelper.addLink(PAY, 11L, JOURNAL, 31L);
        BFTrackerServiceHelper.addLink(PAY, 12L, JOURNAL, 32L);
    }

    /** The operation succeeds except for the bill refused (0: none), with the bill numbers of all. */
    public static void operation(String entity, String key, long refused, String reason) {
        OperationServiceHelper.registerOperation(entity, key, (ids, objs, option) -> {
            OperationResult result = new OperationResult();
            // Success is false whenever a bill is refused. With refused set to 0, no id here
            // matches, because bill ids start at 11.
            result.setSuccess(refused == 0);
            for (Object id : ids) {
                // Every id gets its bill number, whether refused or not, keyed by the id's text.
                result.getBillNos().put(String.valueOf(id), "B" + id);
                // Ids arrive as Long and are unboxed for the comparison. Only the matching bill
                // gets the error and stays out of the success ids.
                if (((Long) id) == refused) {
                    OperateErrorInfo error = new OperateErrorInfo("", ErrorLevel.Error, id);
                    error.setMessage(reason);
                    result.addErrorInfo(error);
                } else {
                    result.getSuccessPkIds().add(id);
                }
            }
            return result;
        });
    }

    /** A task flow on PAY started by the operation; each task {entity, operation key, "across" or ""} (entity objects' ids are their numbers). */
    public static DynamicObject taskFlow(String beginOperate, boolean reverse, String[]... tasks) {
        DynamicObject flow = BusinessDataServiceHelper.newDynamicObject("fcs_taskflow");
        // The summary log reports this fixed number, TF7, as TaskNumber.
        flow.set("id", 7L);
        flow.set("number", "TF7");
        flow.set("name", "flow 7");
        // bizentity is a reference whose id and number are both the entity name, here PAY.
        flow.set("bizentity", ref("bos_entityobject", PAY, PAY));
        flow.set("beginoperate", beginOperate);
        flow.set("isrevoperate", reverse);
        flow.set("queryderiction", "1");
        flow.set("isbackgroundstart", true);
        flow.set("enable", "1");
        flow.set("executor", ref("bos_user", 1001L, "admin"));
        DynamicObjectCollection entries = flow.getDynamicObjectCollection("taskentry");
        for (String[] task : tasks) {
            DynamicObject row = entries.addNew();
            row.set("mainentity", ref("bos_entityobject", task[0], task[0]));
            row.set("operatekey", task[1]);
            row.set("operatename", task[1]);
            // Only the exact text "across" marks a task as crossing to linked bills; any other
            // third element keeps the task on the flow's own bills.
            row.set("isacrossbill", "across".equals(task[2]));
            row.set("iscycle", false);
        }
        return flow;
    }

    private static DynamicObject ref(String entity, Object id, String number) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("id", id);
        obj.set("number", number);
        return obj;
    }

    /** The operations called, as "operation entity ids" (ids sorted). */
    public static List<String> calls() {
        List<String> calls = new ArrayList<>();
        for (OperationServiceHelper.OperateCall call : OperationServiceHelper.getCalls()) {
            // The ids are cloned before sorting so the recorded call keeps its own order. Sorting
            // makes the text independent of the order the code passed the ids, e.g. "audit
            // cas_paybill [11, 12]".
            Object[] ids = call.ids.clone();
            Arrays.sort(ids);
            calls.add(call.operationKey + " " + call.entityNumber + " " + Arrays.toString(ids));
        }
        return calls;
    }

    /** The logs handed to the task flow log service: "method: bill result exception" a detail, sorted. */
    @SuppressWarnings("unchecked")
    public static List<String> logs() {
        List<String> logs = new ArrayList<>();
        for (DispatchServiceHelper.ServiceCall call : DispatchServiceHelper.getCalls()) {
            // Only detail log calls count, so the summary call is skipped; each detail call
            // carries a list of log maps as its first parameter.
            if ("createAndSaveDetailLogs".equals(call.methodName)) {
                for (Map<String, Object> log : (List<Map<String, Object>>) call.params[0]) {
                    // An entry is "entity billno result", plus the trimmed exception when that is
                    // neither null nor empty, e.g. "cas_paybill B12 0" followed by the reason.
                    logs.add(log.get("MainEntity") + " " + log.get("BizBillno") + " " + log.get("Result")
                        + (log.get("Exception") == null || "".equals(log.get("Exception")) ? "" : " " + log.get("Exception").toString().trim()));
                }
            }
        }
        // Natural order makes the list independent of the order in which tasks and bills were
        // logged.
        logs.sort(null);
        return logs;
    }

    /** The client's progress of the task closes on the list: TaskExecuteCallBack is called back; the list. */
    static FormView progressClosed(String taskId) {
        // The callback works on this plain bos_list view, and its invoked operations and
        // notifications show what the callback did.
        FormShowParameter list = new FormShowParameter();
        list.setFormId("bos_list");
        FormView view = new FormView(list);
        // The task's current state, as JSON under "taskinfo", reaches the callback with the action
        // id "background_actionid".
        new TaskExecuteCallBack().closedCallBack(new ClosedCallBackEvent(view, "background_actionid",
            Collections.singletonMap("taskinfo", SerializationUtils.toJsonString(JobClient.queryTask(taskId)))));
        return view;
    }
}
