/*
 * Maps each strategy to an executor. BLOCKED uses the per-type throttling BlockedExecutor. DEFAULT
 * uses a pass-through that hands work straight to the thread service's executor with no limit of
 * its own.
 */
package kd.bos.ext.fi.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;

public enum ExtThreadStrategy {
  DEFAULT,
  BLOCKED;

  /**
   * This is package-private, so outside code can only pick a strategy, not reach the executor
   * directly.
   */
  ThreadExecutorService getExecuteService() {
    switch (this) {
      case BLOCKED:
        return BlockedExecutor.INSTANCE;
      case DEFAULT:
        return DefaultExecutor.INSTANCE;
      default:
        throw new IllegalStateException("unknown strategy.");
    }
  }

  /**
   * Keeps no state, so one shared instance serves every DEFAULT caller.
   */
  private static class DefaultExecutor implements ThreadExecutorService {
    static final DefaultExecutor INSTANCE = new DefaultExecutor();

    @Override
    public void execute(Runnable runnable, String taskType, RequestContext requestContext,
        OperationContext operationContext) {
      ThreadService.getThreadExecutor()
          .execute(runnable, taskType, requestContext, operationContext);
    }

    @Override
    public <T> Future<T> submit(Callable<T> callable, String taskType,
        RequestContext requestContext, OperationContext operationContext) {
      return ThreadService.getThreadExecutor()
          .submit(callable, taskType, requestContext, operationContext);
    }
  }
}
