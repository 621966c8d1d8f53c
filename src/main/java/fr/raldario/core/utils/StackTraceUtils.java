package fr.raldario.core.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackTraceUtils {

    /**
     * Returns the stack trace of the throwable, causes included, as printStackTrace writes it.
     */
    public static String print(final Throwable throwable) {
        final StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
