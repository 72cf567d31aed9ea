/*
 * Carries the inputs of one scheme execution run: task id, execution mode, scheme execution info,
 * target ids, summary log id, trace id and start date. Every field is final and set once in the
 * constructor; getters only read them back.
 */
package kd.bos.ext.tmc.task;

import java.util.Date;
import java.util.List;

import kd.bos.ext.tmc.enums.ScheduleExecuteType;
import kd.bos.ext.tmc.model.ScheduleProposalExecInfo;

/**
 * 方案执行上下文对象
 */
public class ScheduleExecuteContext {
    private final String taskId;
    /**
     * 执行方式：实时执行和定时 执行
     */
    private final ScheduleExecuteType type;

    private final ScheduleProposalExecInfo schemeExecInfo;

    private final List<Long> targetInfoList;

    /**
     * A primitive long, so it can never be null, unlike the other fields.
     */
    private final long sumLogId;

    private final String traceId;

    private final Date execstartdate;

    public ScheduleExecuteContext(String taskId, ScheduleExecuteType type
            , ScheduleProposalExecInfo schemeExecInfo, List<Long> targetInfoList, long sumLogId, String traceId, Date execstartdate) {
        this.taskId = taskId;
        this.type = type;
        this.schemeExecInfo = schemeExecInfo;
        // The list is kept as passed, not copied, so callers sharing it can still change its
        // contents.
        this.targetInfoList = targetInfoList;
        this.sumLogId = sumLogId;
        this.traceId = traceId;
        // The Date is stored without a copy, so it can still be changed through the caller's
        // reference.
        this.execstartdate = execstartdate;
    }

    public String getTaskId() {
        return this.taskId;
    }

    public ScheduleExecuteType getType() {
        return this.type;
    }

    public ScheduleProposalExecInfo getSchemeExecInfo() {
        return this.schemeExecInfo;
    }

    public List<Long> getTargetInfoList() {
        return this.targetInfoList;
    }

    public long getSumLogId() {
        return this.sumLogId;
    }

    public String getTraceId() {
        return this.traceId;
    }

    public Date getExecstartdate() {
        return this.execstartdate;
    }
}
