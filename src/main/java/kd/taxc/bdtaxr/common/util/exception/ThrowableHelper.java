/*
 * Turns an exception and its stack trace, causes included, into one text string; null gives empty
 * text.
 */
package kd.taxc.bdtaxr.common.util.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常工具：异常及其堆栈转为文本，供日志使用
 */
public class ThrowableHelper {

    private ThrowableHelper() {
    }

    public static String toString(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        // printStackTrace writes the trace and any cause chain into the StringWriter.
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
