/*
 * Builds a scheme's executing-lock key by appending its id to a fixed prefix; a null id is
 * appended as the text null.
 */
package kd.bos.ext.tmc.utils.constant;

/**
 * 调度方案常量
 */
public class ScheduleProposalConstant {

    private static final String SCHEDULE_SCHEMA_EXECUTING = "tmc/fcs/scheduleschema/executing/";

    private ScheduleProposalConstant() {
    }

    /**
     * 方案执行锁的键，同一方案同时只能执行一次
     */
    public static String geScheduleSchemaExecutingKey(Long scheduleId) {
        return SCHEDULE_SCHEMA_EXECUTING + scheduleId;
    }
}
