/*
 * Limits how many tasks of each task type are in flight. Each type gets a bounded queue whose
 * capacity comes from TaskType. A task is handed to the thread service's executor only after a
 * placeholder slot has been put into that queue, waiting up to a day for room. When the wrapped
 * task finishes, normally or with an exception, it removes one slot, which lets a waiting caller
 * proceed. For submit, the wrapper itself is returned as the Future.
 */
package kd.bos.ext.fi.thread;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;

/**
 * 阻塞式执行线程的执行器
 */
public class BlockedExecutor implements ThreadExecutorService {
  static final BlockedExecutor INSTANCE = new BlockedExecutor();

  /**
   * Holds one queue per task type, created on first use. SynchronizedMap locks computeIfAbsent, so
   * concurrent first calls for a type share one queue.
   */
  private final Map<String, BlockingTaskQueue> taskQueueMap =
      Collections.synchronizedMap(new HashMap<>(4));

  @Override
  public void execute(Runnable runnable, String taskType, RequestContext requestContext,
      OperationContext operationContext) {
    BlockingTaskQueue taskQueue = this.getTaskQueue(taskType);
    TaskWrap<Void> task = new TaskWrap<>(runnable, taskType, requestContext, operationContext);
    enqueue(task, taskQueue);
  }

  @Override
  public <T> Future<T> submit(Callable<T> callable, String taskType, RequestContext requestContext,
      OperationContext operationContext) {
    TaskWrap<T> task = new TaskWrap<>(callable, taskType, requestContext, operationContext);
    BlockingTaskQueue taskQueue = this.getTaskQueue(taskType);
    enqueue(task, taskQueue);
    return task;
  }

  /**
   * Blocks the calling thread while the queue for this task's type is full.
   */
  void enqueue(TaskWrap task, BlockingTaskQueue taskQueue) {
    taskQueue.offer(task);
  }

  private BlockingTaskQueue getTaskQueue(String taskType) {
    return this.taskQueueMap.computeIfAbsent(taskType, BlockingTaskQueue::new);
  }

  static class BlockingTaskQueue {
    final BlockingQueue<Object> taskQueue;

    final String taskType;

    BlockingTaskQueue(String taskType) {
      this.taskType = taskType;
      this.taskQueue = new LinkedBlockingQueue<>(this.getQueueMaxSize(taskType));
    }

    /**
     * Scans the TaskType values by name. An unknown name throws, so getTaskQueue fails and nothing
     * is stored for that name.
     */
    int getQueueMaxSize(String taskTypeStr) {
      for (TaskType taskType : TaskType.values()) {
        if (taskType.getName().equals(taskTypeStr)) {
          return taskType.getTaskQueueMaxSize();
        }
      }
      throw new IllegalStateException("illegal task type name:" + taskTypeStr);
    }

    void offer(TaskWrap task) {
      try {
        // The queued Object only counts a running task, and poll removes any one of them. If the
        // offer times out, the task is never run and its Future never completes.
        if (this.taskQueue.offer(new Object(), 1, TimeUnit.DAYS)) {
          ThreadService.getThreadExecutor().execute(task, task.taskType,
              task.context, task.oc);
        } else {
          throw new IllegalStateException("thread push time-out.");
        }
      } catch (InterruptedException e) {
        throw new IllegalStateException("InterruptedException blocked.");
      }
    }

    void poll() {
      this.taskQueue.poll();
    }
  }

  /**
   * This is an inner class rather than a static one, so run can reach the enclosing executor's
   * queue map.
   */
  class TaskWrap<T> extends FutureTask<T> {
    private final String taskType;
    private final RequestContext context;
    private final OperationContext oc;

    public TaskWrap(Callable<T> callable, String taskType,
        RequestContext context, OperationContext oc) {
      super(callable);
      this.taskType = taskType;
      this.context = context;
      this.oc = oc;
    }

    public TaskWrap(Runnable runnable, String taskType,
        RequestContext context, OperationContext oc) {
      super(runnable, null);
      this.taskType = taskType;
      this.context = context;
      this.oc = oc;
    }

    @Override
    public void run() {
      try {
        super.run();
      } finally {
        // This runs in finally so that a failing task still frees its slot. Without it, slots
        // would leak until every later caller blocked.
        BlockedExecutor.this.getTaskQueue(this.taskType).poll();
      }
    }
  }
}
