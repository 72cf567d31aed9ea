// Stand-in for the Kingdee platform's ThreadPoolFactory: a unified thread pool is one java.util.concurrent
// executor for each task type of its strategy (that type's number of threads and queue size); its threads are
// named "<pool name>-<task type>-<n>". A task runs with the request and operation context it was given.
package kd.bos.unifiedthreadpool.api;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.unifiedthreadpool.tasktype.TaskType;

public class ThreadPoolFactory {

    public static ThreadExecutorService create(String appName, String poolName, ThreadPoolStrategy strategy) {
        return new PoolExecutor(poolName, strategy);
    }

    private static class PoolExecutor implements ThreadExecutorService {

        private final String poolName;

        private final ThreadPoolStrategy strategy;

        private final Map<String, ExecutorService> executors = new ConcurrentHashMap<>();

        PoolExecutor(String poolName, ThreadPoolStrategy strategy) {
            this.poolName = poolName;
            this.strategy = strategy;
        }

        @Override
        public void execute(Runnable command, String taskType, RequestContext requestContext, OperationContext oc) {
            executor(taskType).execute(() -> {
                try {
                    runWith(requestContext, oc, () -> {
                        command.run();
                        return null;
                    });
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        }

        @Override
        public <T> Future<T> submit(Callable<T> task, String taskType, RequestContext requestContext, OperationContext oc) {
            return executor(taskType).submit(() -> runWith(requestContext, oc, task));
        }

        private static <T> T runWith(RequestContext requestContext, OperationContext oc, Callable<T> task) throws Exception {
            RequestContext callerContext = RequestContext.get();
            OperationContext callerOc = OperationContext.get();
            if (requestContext != null) {
                RequestContext.set(requestContext);
            }
            if (oc != null) {
                OperationContext.set(oc);
            }
            try {
                return task.call();
            } finally {
                RequestContext.set(callerContext);
                OperationContext.set(callerOc);
            }
        }

        private ExecutorService executor(String taskTypeName) {
            TaskType taskType = strategy.getTaskTypes().get(taskTypeName);
            if (taskType == null) {
                throw new IllegalArgumentException("task type not registered: " + taskTypeName);
            }
            return executors.computeIfAbsent(taskTypeName, name -> {
                AtomicInteger count = new AtomicInteger();
                ThreadPoolExecutor executor = new ThreadPoolExecutor(taskType.getMaxThreadNum(), taskType.getMaxThreadNum(),
                        Math.max(1L, strategy.getThreadIdeMinutes()), TimeUnit.MINUTES,
                        new LinkedBlockingQueue<>(Math.max(1, taskType.getQueueSize())), r -> {
                            Thread thread = new Thread(r, poolName + "-" + name + "-" + count.incrementAndGet());
                            thread.setDaemon(true);
                            thread.setPriority(taskType.getPriority().getLevel());
                            return thread;
                        });
                executor.allowCoreThreadTimeOut(true);
                return executor;
            });
        }
    }
}
