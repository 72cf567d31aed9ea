// Stand-in for the Kingdee platform's Tracer: opens trace spans and carries work to other threads.
package kd.bos.trace;

import java.util.concurrent.Callable;

public class Tracer {

    private static final ThreadLocal<TraceSpan> CURRENT = new ThreadLocal<>();

    public static TraceSpan create(String name, String tag) {
        TraceSpan span = new TraceSpan(name, tag);
        CURRENT.set(span);
        return span;
    }

    /** The span this thread opened last. */
    public static TraceSpan getCurrentSpan() {
        return CURRENT.get();
    }

    /** The task to run in another thread; the stand-in keeps no trace state to carry. */
    public <T> Callable<T> wrap(Callable<T> task) {
        return task;
    }
}
