// Stand-in for the Kingdee platform's ThreadPool: a named pool of a fixed number of threads.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class ThreadPool {

    private final String name;

    private final ExecutorService executor;

    ThreadPool(String name, ExecutorService executor) {
        this.name = name;
        this.executor = executor;
    }

    public <T> Future<T> submit(Callable<T> task) {
        return executor.submit(task);
    }

    /** Lets the running tasks end and takes no more. */
    public void close() {
        executor.shutdown();
    }
}
