// Stand-in for the Kingdee platform's TraceSpan: a named span of a trace, ended when closed.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {

    private final String name;

    private final String tag;

    private final long startTime = System.currentTimeMillis();

    TraceSpan(String name, String tag) {
        this.name = name;
        this.tag = tag;
    }

    @Override
    public void close() {
    }

    /** The milliseconds since the span was opened. */
    public long getCost() {
        return System.currentTimeMillis() - startTime;
    }
}
