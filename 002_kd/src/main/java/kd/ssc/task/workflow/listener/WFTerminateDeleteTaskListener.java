/*
 * Workflow plugin that runs when a process is terminated and removes the shared tasks still open
 * for that bill. notify first checks the process instance id and whether the process definition
 * contains an SSCApprove element. It then loads the bill's task_task rows, excluding pooltype "2"
 * and quality-judge task types. A task is kept only when its shared-service center enables
 * autodeletetask and its bill type is bound to the same entity as the execution. The kept ids are
 * sent to the remote ITaskService.deleteTaskAfterProcessAbandon, and a failure of that call is
 * only logged.
 */
package kd.ssc.task.workflow.listener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

/**
 * @description 共享流程终止后删除未完成共享任务的工作流插件，质检任务除外
 */
public class WFTerminateDeleteTaskListener implements IWorkflowPlugin {
    private static final Log log = LogFactory.getLog(WFTerminateDeleteTaskListener.class);
    private static final String TASK_TASK = "task_task";
    private static final String SSC_APPROVE = "SSCApprove";
    /**
     * Built once and reused by every query; rows whose pooltype is "2" never match, so those tasks
     * are never deleted here.
     */
    private static final QFilter TASK_NOTFINISH_FILTER = new QFilter("pooltype", "!=", "2");


    @Override
    public void notify(AgentExecution execution) {

        log.info("--WFTerminateDeleteTaskListener--start");
        Long processInstanceId = execution.getProcessInstanceId();
        log.info(String.format("--WFTerminateDeleteTaskListener--流程实例%s终止进入共享删除任务插件", processInstanceId));
        // An instance id of 0 ends the call before any lookup, and the end log line is not
        // written.
        if (processInstanceId.equals(0L)) {
            return;
        }
        //1.判断流程中是否含有共享审批节点
        Long processDefinitionId = execution.getProcessDefinitionId();
        // Without an SSCApprove element, all querying and deletion is skipped, but the end log
        // line is still written.
        if (containSSCApproveNode(processDefinitionId)) {
            //2.查询单据未完成且不是质检的共享任务
            String billEntityNumber = execution.getEntityNumber();
            String billId = execution.getBusinessKey();
            // Both values are required: billId filters the task query and billEntityNumber is
            // compared with each bill type's bound entity later.
            if (StringUtils.isEmpty(billEntityNumber) || StringUtils.isEmpty(billId)) {
                return;
            }
            String logPreMsg = "--WFTerminateDeleteTaskListener--" + billEntityNumber + "的单据：" + billId;
            log.info(logPreMsg + "在共享节点终止，开始删除未完成共享任务流程");

            QFilter billIdFilter = new QFilter("billid", "=", billId);
            // Excludes tasks whose task type is flagged as quality judge, so quality-check tasks
            // survive termination.
            QFilter approveTaskFilter = new QFilter("tasktypeid.qualityjudge", "!=", "1");
            DynamicObject[] notFinishTasks = BusinessDataServiceHelper.load(TASK_TASK, "id,billtype,sscid", new QFilter[]
                    {billIdFilter, TASK_NOTFINISH_FILTER, approveTaskFilter});

            if (notFinishTasks.length < 1) {
                log.info(logPreMsg + "不存在未完成且属性不为质检任务的共享任务，已返回。");
                return;
            }

            //判断系统参数，判断是否配置了自动删除任务，判断单据类型绑定的单据主体是否匹配
            List<Long> needDeleteTaskIds = new ArrayList<>();
            for (DynamicObject task : notFinishTasks) {
                //3.1 共享中心是否配置了自动删除任务
                long sscId = task.getLong("sscid.id");
                if (checkSystemParam(sscId)) {
                    Long billType = task.getLong("billtype.id");
                    //3.2 单据类型绑定的单据主体是否匹配
                    if (checkBillTypeBindEntity(billType, billEntityNumber)) {
                        needDeleteTaskIds.add(task.getLong("id"));
                    }
                }
            }
            // Both filters can reject every loaded task, leaving the list empty.
            if (needDeleteTaskIds.size() < 1) {
                log.info(logPreMsg + "不存在未完成且属性不为质检任务的共享任务，已返回。");
                return;
            }
            //4.调用任务服务删除任务
            try {
                // The service is addressed by app "ssc", module "task"; its return value is cast
                // to Long[] and logged as the ids actually deleted.
                Long[] successDeleteTaskIds = (Long[]) DispatchServiceHelper.invokeBizService("ssc", "task", "ITaskService",
                        "deleteTaskAfterProcessAbandon", new Object[]{needDeleteTaskIds});
                log.info(logPreMsg + "删除未完成共享任务成功，成功删除的任务为:" + Arrays.deepToString(successDeleteTaskIds));
            } catch (Throwable th) {
                log.error(logPreMsg + "删除未完成共享任务失败，失败任务id:" + needDeleteTaskIds, th);
            }
        }
        log.info("--WFTerminateDeleteTaskListener--end");
    }

    /**
     * 判断流程是否存在共享审批节点
     */
    private boolean containSSCApproveNode(Long processDefinitionId) {
        // A null element list counts as having no shared approval node; the loop returns on the
        // first match.
        List<WFFlowElement> elements = WorkflowServiceHelper.getProcElementsByProcDefId(processDefinitionId);
        if (elements == null) {
            return false;
        }
        for (WFFlowElement element : elements) {
            if (SSC_APPROVE.equals(element.getType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 校验单据类型绑定的单据主体是否与当前单据的单据主体匹配
     */
    private boolean checkBillTypeBindEntity(Long billType, String entityNumber) {
        // billType is the primary key of a task_taskbill row; if no row exists, the task is not
        // deleted.
        DynamicObject taskBill = BusinessDataServiceHelper
                .loadSingle(billType, "task_taskbill", "bindbill.number");
        if (taskBill == null) {
            return false;
        }
        return entityNumber.equals(taskBill.getString("bindbill.number"));
    }

    /**
     * 校验共享系统参数，是否配置了自动删除共享任务
     *
     * @param orgId 组织
     * @return true: 自动删除, false: 不自动删除
     */
    private static boolean checkSystemParam(long orgId) {
        // The key combines fixed app constants with the center id passed in as orgId, and the
        // value is read from cache.
        AppParam param = new AppParam("83bfebc8000020ac", "12", orgId, 0L);
        Object params = SystemParamServiceHelper.loadAppParameterFromCache(param, "autodeletetask");
        boolean result = false;
        // An absent value defaults to false (no auto delete); a present value is cast directly to
        // boolean.
        if (null != params) {
            result = (boolean) params;
        }
        return result;
    }
}
