/*
 * Defines five levels, from first at 9 down to fifth at 1, in steps of two.
 */
package kd.bos.ext.fi.thread;

/**
 * 任务级别
 */
public enum TaskPriority {

  first(9),
  second(7),
  third(5),
  fourth(3),
  fifth(1);

  private final int priority;

  TaskPriority(int priority) {
    this.priority = priority;
  }

  int getPriority() {
    return this.priority;
  }
}
