/*
 * Runs a job-type schedule scheme by dispatching one realtime background job per task entry, in
 * entry order. Each dispatch's result, or the error message when it throws, is written to the
 * summary execution log, keyed by the log id and the task entry id. A failed dispatch does not
 * stop the loop; instead the matching task log rows get the error text and a failure message is
 * sent for each of them.
 */
package kd.bos.ext.tmc.task.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.tmc.dao.ScheduleSchemaExecLogDao;
import kd.bos.ext.tmc.enums.ScheduleExecuteStatus;
import kd.bos.ext.tmc.task.MessageService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * 扩展任务（job）类型的调度方案：按顺序发布方案分录的后台任务，结果写入方案执行日志，发布失败时通知接收人
 */
public class ScheduleTaskExecutor {

    private static final Log logger = LogFactory.getLog(ScheduleTaskExecutor.class);

    private final String taskId;

    private final DynamicObject scheduleProposal;

    private final DynamicObject scheLog;

    public ScheduleTaskExecutor(String taskId, DynamicObject scheduleProposal, DynamicObject scheLog) {
        this.taskId = taskId;
        this.scheduleProposal = scheduleProposal;
        this.scheLog = scheLog;
    }

    public void execute() {
        long sumLogId = scheLog.getLong("id");
        for (DynamicObject taskEntry : scheduleProposal.getDynamicObjectCollection("taskentry")) {
            // Starts as success; only an exception while building or dispatching the job turns it
            // into fail, and details then holds the exception message instead of the dispatch
            // result.
            String status = ScheduleExecuteStatus.SUCCESS.getStatus();
            String details;
            try {
                JobInfo jobInfo = new JobInfo();
                jobInfo.setName(taskEntry.getString("taskname"));
                jobInfo.setJobType(JobType.REALTIME);
                jobInfo.setTaskClassname(taskEntry.getString("taskclassname"));
                jobInfo.setAppId(scheduleProposal.getString("bizapp.id"));
                // The job runs as the current request's user.
                jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
                String paramContent = taskEntry.getString("paramcontent");
                // Blank parameter text yields an empty map rather than an attempt to parse
                // nothing.
                Map<String, Object> params = StringUtils.isBlank(paramContent) ? new HashMap<>(4)
                        : SerializationUtils.fromJsonString(paramContent, Map.class);
                jobInfo.setParams(params);
                details = ScheduleServiceHelper.dispatch(jobInfo);
                logger.info("调度方案 {} 发布任务 {}，主任务 {}", scheduleProposal.getPkValue(), details, taskId);
            } catch (Exception e) {
                logger.error(e);
                status = ScheduleExecuteStatus.FAIL.getStatus();
                details = e.getMessage();
            }
            // Written for every entry, whether it succeeded or failed, with both counts passed as
            // 0.
            ScheduleSchemaExecLogDao.update2ExecuteSumLog(sumLogId, taskEntry.getLong("id"), 0, status, new Date(), 0, details);
            if (ScheduleExecuteStatus.FAIL.getStatus().equals(status)) {
                for (DynamicObject taskLog : scheLog.getDynamicObjectCollection("entryentity")) {
                    // Task log rows hold the entry id as text, so the long id is turned into a
                    // string before the match.
                    if (String.valueOf(taskEntry.getLong("id")).equals(taskLog.getString("taskid"))) {
                        taskLog.set("executedetails", details);
                        MessageService.sendScheduleTaskErrorMessage(scheduleProposal, taskLog);
                    }
                }
            }
        }
    }
}
