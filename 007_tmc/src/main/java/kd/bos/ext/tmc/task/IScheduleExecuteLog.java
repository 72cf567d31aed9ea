/*
 * Hooks for logging scheduled-scheme and operation execution. Every method has an empty default,
 * so implementers override only the hooks they need; AbstractScheduleExecute overrides the
 * operation start and end hooks.
 */
package kd.bos.ext.tmc.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.tmc.model.ScheduleProposalExecInfo;

/**
 * 执行日志记录和调用服务
 * 调度方案执行记录、操作执行记录
 */
public interface IScheduleExecuteLog {
    /*------------------------------------------调度方案执行记录---------------------------------------------*/

    /**
     * 获取调度方案执行日志
     */
    default DynamicObject execSchemeStartLog(DynamicObject scheduleSchema){
        // An implementer that does not override this gets null and so has no scheme log object.
        return null;
    }

    /**
     * 调度方案执行完后记录数据
     */
    default void execSchemeEndLog(ScheduleProposalExecInfo schemeExecInfo){
    }

    /*------------------------------------------调度方案操作执行日志---------------------------------------------*/

    /**
     * 操作开始
     */
    default void execOperStarLog(){
    };

    /**
     * 操作结束
     */
    default void execOperEndLog(){
    };
}
