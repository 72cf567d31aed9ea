// Stand-in for the Kingdee platform's ThreadPools: named pools on java.util.concurrent executors.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

    private static final ExecutorService ONCE = newCachedExecutorService("once", 1, 8);

    /** Runs the task once on a pool thread, with the caller's RequestContext set there. */
    public static java.util.concurrent.Future<?> executeOnceIncludeRequestContext(String name, Runnable task) {
        kd.bos.context.RequestContext context = kd.bos.context.RequestContext.get();
        return ONCE.submit(() -> {
            kd.bos.context.RequestContext.set(context);
            task.run();
        });
    }

    public static ExecutorService newCachedExecutorService(String poolName, int coreSize, int maxSize) {
        AtomicInteger count = new AtomicInteger();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(coreSize, Math.max(coreSize, maxSize), 60L,
                TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
                    Thread thread = new Thread(r, poolName + "-" + count.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                });
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /** Runs the task once on a thread of its own, named after the task. */
    public static void executeOnce(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    public static ThreadPool newFixedThreadPool(String poolName, int size) {
        return new ThreadPool(poolName, newCachedExecutorService(poolName, size, size));
    }
}
