/*
 * Intercepts form and list operations to launch task-flow schemes stored as fcs_taskflow records
 * that match the operation key and the current entity. Before an operation runs, schemes with
 * isrevoperate set to 1 are looked up, and if any selected bill fits one, the operation is
 * cancelled and the flow is started instead. After an operation succeeds, schemes with
 * isrevoperate set to 0 are started on the successful primary keys, and the usual success message
 * is suppressed. Matching bills are grouped per scheme and dispatched as realtime background jobs,
 * which are tracked through the task client proxy and a monitor thread and can show a progress
 * form.
 */
package kd.bos.ext.tmc.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.fi.bei.util.EmptyUtil;
import kd.bos.ext.tmc.utils.helper.TaskFlowHelper;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.bos.threads.ThreadPools;

/**
 * Must be registered on the bill form or list whose operations should trigger task flows; it keeps
 * no per-instance state, so every lookup is repeated on each operation.
 */
public class TaskInterceptPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(TaskInterceptPlugin.class);

    /**
     * Fields loaded for each scheme; the whole loaded object is serialized into the job and the
     * progress form, so later code can only read properties listed here.
     */
    private static final String SELECTPROPS = "id,number,name,exceptionreceiver,bizentity,beginoperate,bizfilterconfig_tag," +
            "isrevoperate,isbackgroundstart,queryderiction,taskentry,taskentry.mainentity,executor,taskentry,taskentry.operatekey," +
            "taskentry.operatename,taskentry.isacrossbill,taskentry.mserviceconfig_tag,orgentry.org,taskentry.iscycle";
    /**
     * Scheme property that decides whether the progress form is opened after dispatch.
     */
    private static final String showDetail = "isbackgroundstart";
    /**
     *  操作前检查是否存在需要启动的任务流方案
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Assumes the event source is an AbstractOperate; any other source would throw a
        // ClassCastException here.
        AbstractOperate operate = (AbstractOperate) args.getSource();
        logger.info("任务编排捕捉到操作：" + operate.getOperateKey());
        //检查操作前方案
        beforeStartTaskFlow(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // After-operation schemes are only searched when the operation returned at least one
        // successful primary key.
        if (args.getOperationResult() != null && EmptyUtil.isNoEmpty(args.getOperationResult().getSuccessPkIds())) {
            //检查操作后方案
            afterStartTaskFlow(args);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }

    /**
     * 操作前，查找 isrevoperate 为 1 的方案并启动
     * @param args
     */
    private void beforeStartTaskFlow(BeforeDoOperationEventArgs args) {
        try{
            // On a list view the entity comes from the billlistap control; on a bill form it comes
            // from the model.
            String entityNumber = this.getView() instanceof IListView ? getDataEntityName() : this.getModel().getDataEntityType().getName();
            //查找方案
            Map<Object, DynamicObject> taskFlows = checkPositiveAndReverse(args, entityNumber);
            //没有符合条件的方案
            if( taskFlows == null || taskFlows.isEmpty()) return;
            List<Long> selectIds = new ArrayList<>(10);
            //开始检查业务单据是否符合方案要求
            if(this.getView() instanceof IListView){
                // List path takes the ids of the rows selected in the billlistap control, cast to
                // Long.
                BillList billList = (BillList) this.getView().getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                selectIds.addAll(selectedRows.stream().map(r -> (Long) r.getPrimaryKeyValue()).collect(Collectors.toList()));
            }else{
                // Form path uses the current bill id and skips it when EmptyUtil reports it empty.
                Long id = (Long)this.getModel().getValue("id");
                if(EmptyUtil.isNoEmpty(id)) selectIds.add(id);
            }
            if( EmptyUtil.isNoEmpty(selectIds)){
                //按【方案】分组
                Map<Object,Set<Long>> taskExecuteIds = groupBillIdByTaskFlow(taskFlows, entityNumber, selectIds);
                //开启任务后，不再继续执行操作
                for(Map.Entry<Object, Set<Long>> taskExecuteId : taskExecuteIds.entrySet()){
                    //不再继续执行操作
                    args.setCancel(true);
                    // Cancel is set inside the loop, so the operation is stopped only when at
                    // least one scheme received bills; if no bill fits, the operation carries on
                    // normally.
                    startTaskFlow(taskFlows.get(taskExecuteId.getKey()),new ArrayList<>(taskExecuteId.getValue()));
                }
            }
        }catch (Exception e){
            // Errors are logged and shown, not rethrown, so the operation continues unless cancel
            // had already been set.
            logger.error("操作前开启任务流异常：" + e.getMessage(), e);
            this.getView().showErrorNotification("操作前开启任务流异常：" + e.getMessage());
        }
    }

    /**
     *  按操作前或操作后查找方案
     * @return 方案对象
     */
    private Map<Object, DynamicObject> checkPositiveAndReverse(EventObject args,String entityNumber) {
        //操作别名
        AbstractOperate operate = (AbstractOperate) args.getSource();
        // A scheme matches when its start operation, business entity and enable flag all agree
        // with the current call.
        QFilter filter = new QFilter("beginoperate","=",operate.getOperateKey());
        filter.and("bizentity","=",entityNumber);
        filter.and("enable","=","1");
        // The event type chooses the phase: an after event keeps schemes with isrevoperate 0, a
        // before event keeps those with 1.
        if(args instanceof AfterDoOperationEventArgs){
            filter.and("isrevoperate","=","0");
            return BusinessDataServiceHelper.loadFromCache("fcs_taskflow",SELECTPROPS,filter.toArray());
        }else{
            filter.and("isrevoperate","=","1");
            return BusinessDataServiceHelper.loadFromCache("fcs_taskflow",SELECTPROPS,filter.toArray());
        }
    }

    /**
     * 操作后，查找 isrevoperate 为 0 的方案并启动
     * @param args
     */
    private void afterStartTaskFlow(AfterDoOperationEventArgs args) {
        try{
            String entityNumber = this.getView() instanceof IListView ? getDataEntityName() : this.getModel().getDataEntityType().getName();
            //查找方案
            Map<Object, DynamicObject> taskFlows = checkPositiveAndReverse(args, entityNumber);
            //没有符合条件的方案
            if( taskFlows == null || taskFlows.isEmpty()) return;
            //开始检查业务单据是否符合方案要求
            List<Long> selectIds = args.getOperationResult().getSuccessPkIds().stream().map(s -> Long.valueOf(s.toString())).collect(Collectors.toList());
            // Success keys arrive as objects and are converted via their string form, for example
            // "1001" becomes 1001L.
            if( EmptyUtil.isNoEmpty(selectIds)){
                //按【方案】分组
                Map<Object,Set<Long>> taskExecuteIds = groupBillIdByTaskFlow(taskFlows, entityNumber, selectIds);
                //开启任务后，不显示成功信息
                for(Map.Entry<Object, Set<Long>> taskExecuteId : taskExecuteIds.entrySet()){
                    // The success message is hidden only when a scheme is actually started for
                    // some of the bills.
                    args.getOperationResult().setShowMessage(false);
                    startTaskFlow(taskFlows.get(taskExecuteId.getKey()),new ArrayList<>(taskExecuteId.getValue()));
                }
            }
        }catch (Exception e){
            logger.error("操作后开启任务流异常：" + e.getMessage(), e);
            this.getView().showErrorNotification("操作后开启任务流异常：" + e.getMessage());
        }
    }

    private void startTaskFlow(DynamicObject taskFlow, List<Long> ids){
        // Reads the isbackgroundstart flag of the scheme to decide on the progress form.
        boolean isShowDetail = taskFlow.getBoolean(showDetail);
        startTaskFlow(taskFlow,ids,isShowDetail);
    }
    /**
     * @param taskFlow 任务流方案
     * @param ids 待执行的单据数据
     * @param isShowDetail 是否显示进度窗口
     */
    private void startTaskFlow(DynamicObject taskFlow, List<Long> ids,boolean isShowDetail){
        logger.info("启动任务编排方案：" + taskFlow.getString("number") + "的id：" + ids.toString());
        //组装 jobFormInfo
        JobFormInfo jobFormInfo = buildJobFormInfo(taskFlow, ids);
        if (jobFormInfo == null) return;
        // Dispatch returns the id of the scheduled task, which links the client tracker, the
        // monitor and the progress form.
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        // A task id is registered with the client proxy and given a monitor only once.
        if (!TaskClientProxy.isExistTask(taskId)) {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            TaskClientProxy.addTask(this.getView(), jobFormInfo, taskInfo);
            BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo, taskId);
            // The subscriber carries the current request context so the monitoring thread follows
            // the task for this user session.
            ThreadPools.executeOnce("task-background-monitor", subscriber);
        }
        // The progress form receives the serialized scheme, the bill ids and the task id so it can
        // follow the same task.
        if(isShowDetail){
            FormShowParameter param = new FormShowParameter();
            param.getOpenStyle().setShowType(ShowType.RobotAutoFloat);
            param.setHasRight(true);
            //进度表单
            param.setFormId("fcs_taskexecute_progress");
            //传递参数
            param.getCustomParams().put("taskflow", DynamicObjectSerializeUtil.serialize(new DynamicObject[]{taskFlow}, taskFlow.getDynamicObjectType()));
            param.getCustomParams().put("ids",ids);
            param.getCustomParams().put("taskflow_taskid",taskId);
            getView().showForm(param);
        }
    }
    private JobFormInfo buildJobFormInfo(DynamicObject taskFlow, List<Long> ids){
        // The scheme is serialized to a string so it can travel inside the job parameters.
        String taskJson = DynamicObjectSerializeUtil.serialize(new DynamicObject[]{taskFlow}, taskFlow.getDynamicObjectType());
        JobInfo jobInfo = new JobInfo();
        jobInfo.setName(ResManager.loadKDString("任务编排方案%s", "TaskFlowHelper_0", "tmc-fcs-common", taskFlow.getString("number")));
        jobInfo.setJobType(JobType.REALTIME);
        // The job runs as the scheme's executor user, while the organisation and language come
        // from the current request.
        DynamicObject user = taskFlow.getDynamicObject("executor");
        jobInfo.setRunByUserId(user.getLong("id"));
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setRunByLang(Lang.get());
        // The app id is taken from the current form so the job is routed to the same service app.
        String routeAppId = this.getView().getFormShowParameter().getServiceAppId();
        jobInfo.setAppId(routeAppId);
        jobInfo.setTaskClassname("kd.bos.ext.tmc.task.TaskExecuteImpl");
        // Job parameters hold the serialized scheme, the bill ids and the page id of the view that
        // started it.
        Map<String, Object> params = new HashMap<>(4);
        params.put("taskflow", taskJson);
        params.put("ids", ids);
        params.put("view",this.getView().getPageId());
        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setParentPageId(this.getView().getFormShowParameter().getPageId());
        jobFormInfo.setRootPageId(this.getView().getFormShowParameter().getRootPageId());
        // Custom parameters of the current form are copied into the job form parameters.
        jobFormInfo.getParams().putAll(this.getView().getFormShowParameter().getCustomParams());
        // 回调处理
        CloseCallBack closeCallBack = new CloseCallBack("kd.bos.ext.tmc.task.TaskExecuteCallBack", "background_actionid");
        // The close callback and click class name the classes that handle job completion and
        // clicks on the progress entry.
        jobFormInfo.setCloseCallBack(closeCallBack);
        // 进度条信息单击的逻辑处理类
        jobFormInfo.setClickClassName("kd.bos.ext.tmc.task.TaskProgressClick");
        return jobFormInfo;
    }

    /**
     * Assigns each bill to the first scheme, in map order, that accepts it, and removes claimed
     * ids from selectIds so later schemes only see the rest; for example with ids [1,2,3], if
     * scheme A fits {1,2} then scheme B is checked against [3] only. Callers pass freshly built
     * lists because this method mutates its argument.
     */
    private Map<Object, Set<Long>> groupBillIdByTaskFlow(Map<Object, DynamicObject> taskFlows, String entityNumber, List<Long> selectIds) {
        Map<Object,Set<Long>> taskExecuteIds = new HashMap<>(taskFlows.size());
        //按【方案】分组
        for(Map.Entry<Object, DynamicObject> taskFlow : taskFlows.entrySet()) {
            //判定符合任务编排的单据
            Set<Long> fitBillIds = TaskFlowHelper.getFitBillIds(taskFlow.getValue(), entityNumber, selectIds);
            //移除已经分拣好的单据
            selectIds.removeAll(fitBillIds);
            // Schemes that match no bill are left out, so the callers only start flows that have
            // work.
            if (EmptyUtil.isNoEmpty(fitBillIds)) {
                taskExecuteIds.put(taskFlow.getKey(),fitBillIds);
            }
        }
        return taskExecuteIds;
    }

    /**
     * Only valid on a list view that contains a billlistap control.
     */
    private String getDataEntityName() {
        BillList billList = (BillList) this.getControl("billlistap");
        return billList.getEntityType().getName();
    }
}
