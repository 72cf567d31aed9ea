/*
 * Single entry point by which an operation executor is run.
 */
package kd.fi.iep.task;

/**
 * 智能核算业务操作执行器
 */
public interface IExceutor {

    void execute();
}
