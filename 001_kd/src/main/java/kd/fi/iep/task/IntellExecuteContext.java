/*
 * Carries the values that one execution of an accounting scheme needs: task id, manual or
 * automatic mode, scheme execution info, source ids, summary log id, trace id and start of the
 * execution period. Every field is final and set only in the constructor.
 */
package kd.fi.iep.task;

import java.util.Date;
import java.util.List;

import kd.fi.iep.enums.ExecuteType;
import kd.fi.iep.info.IntellSchemeExecInfo;

/**
 * 智能核算执行上下文
 */
public class IntellExecuteContext {
    //任务id
    private final String taskId;
    //执行类型（手工、自动）
    private final ExecuteType type;
    //智能核算方案执行信息
    private final IntellSchemeExecInfo schemeExecInfo;
    //源单编号集合
    private final List<Long> targetInfoList;
    //汇总日志单id
    private final long sumLogId;
    //执行唯一标志
    private final String traceId;
    //执行区间的开始时间
    private final Date execstartdate;

    /**
     * The list is stored as given, not copied, so later changes made through the caller's
     * reference are visible via getTargetInfoList.
     */
    public IntellExecuteContext(String taskId, ExecuteType type, IntellSchemeExecInfo schemeExecInfo, List<Long> targetInfoList, long sumLogId, String traceId, Date execstartdate) {
        this.taskId = taskId;
        this.type = type;
        this.schemeExecInfo = schemeExecInfo;
        this.targetInfoList = targetInfoList;
        this.sumLogId = sumLogId;
        this.traceId = traceId;
        this.execstartdate = execstartdate;
    }

    public String getTaskId() {
        return taskId;
    }

    public ExecuteType getType() {
        return type;
    }

    public IntellSchemeExecInfo getSchemeExecInfo() {
        return schemeExecInfo;
    }

    public List<Long> getTargetInfoList() {
        return targetInfoList;
    }

    public long getSumLogId() {
        return sumLogId;
    }

    public String getTraceId() {
        return traceId;
    }

    public Date getExecstartdate() {
        return execstartdate;
    }

}
