// Stand-in for the Kingdee platform's ThreadLifeCycleManager: hands the caller's RequestContext to the thread that runs the task.
package kd.bos.thread;

import kd.bos.context.RequestContext;

public class ThreadLifeCycleManager {

    public static Runnable wrapRunnable(Runnable runnable) {
        RequestContext context = RequestContext.get();
        return () -> {
            RequestContext.set(context);
            runnable.run();
        };
    }
}
