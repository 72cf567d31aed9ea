// Stand-in for the Kingdee platform's InnerFactory of the trace module: hands out the tracer.
package kd.bos.trace.core;

import kd.bos.trace.Tracer;

public class InnerFactory {

    private static final Tracer TRACER = new Tracer();

    public static Tracer getTracer() {
        return TRACER;
    }
}
