/*
 * Keeps a per-thread close-period state, which is a single flag for validating inside a
 * transaction. create() binds a new context to the calling thread and replaces any earlier one,
 * get() returns it or null when none is bound, and close() unbinds it, so it suits
 * try-with-resources.
 */
package kd.bos.ext.fi.operation.closeperiod;

/**
 * 结账上下文：当前线程的结账执行状态（是否在事务内校验），用完关闭
 */
public class ClosePeriodContext implements AutoCloseable {
    private static final ThreadLocal<ClosePeriodContext> CURRENT = new ThreadLocal<>();

    private boolean validateInTX = false;

    private ClosePeriodContext() {
    }

    public static ClosePeriodContext create() {
        ClosePeriodContext context = new ClosePeriodContext();
        CURRENT.set(context);
        return context;
    }

    public static ClosePeriodContext get() {
        return CURRENT.get();
    }

    public boolean isValidateInTX() {
        return validateInTX;
    }

    public void setValidateInTX(boolean validateInTX) {
        this.validateInTX = validateInTX;
    }

    @Override
    public void close() {
        CURRENT.remove();
    }
}
