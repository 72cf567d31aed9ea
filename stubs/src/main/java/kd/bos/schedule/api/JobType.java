// Stand-in for the Kingdee platform's JobType: how a job of the schedule service runs.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME, BIZ, SYSTEM
}
