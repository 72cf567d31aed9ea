/*
 * Turns an exception into text, stack trace included, by printing it into an in-memory writer.
 */
package kd.fi.iep.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常信息工具
 */
public class ThrowableHelper {

    private ThrowableHelper() {
    }

    /**
     * 异常及其堆栈的文本
     */
    public static String toString(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
