/*
 * Builds the crash descriptions sent with Google Analytics exception reports by overriding both
 * description methods of StandardExceptionParser. The public method writes the exception's simple
 * class name and message, every stack frame of that exception and of each cause in turn, and then
 * the thread name. The protected method gives a one-line form that names only the class, a single
 * given frame and the thread.
 */
package fr.raldario.thuit.utils;

import android.content.Context;

import com.google.android.gms.analytics.StandardExceptionParser;

import java.util.Collection;

public class AnalyticsExceptionParser extends StandardExceptionParser {
    public AnalyticsExceptionParser(Context context, Collection<String> additionalPackages) {
        super(context, additionalPackages);
    }

    @Override
    public String getDescription(String threadName, Throwable t) {
        StringBuilder data = new StringBuilder();

        // Header line, e.g. IOException->"timeout" followed by a newline; a null message is
        // appended as the text null.
        data.append(t.getClass().getSimpleName());
        data.append("->\"");
        data.append(t.getMessage());
        data.append("\"");
        data.append('\n');

        // Each pass dumps the frames of the current throwable, then steps to its cause; a cause
        // contributes only its simple class name after "Caused by: ", not its message.
        do {
            StackTraceElement[] traces = t.getStackTrace();
            for (int idx = 0; idx < traces.length; idx ++) {
                // One frame per line as (@class:method:line), with a trailing comma; the line
                // number can be negative when the runtime does not know it.
                data.append(String.format("(@%s:%s:%s),\n", new Object[] {
                   traces[idx].getClassName(),
                   traces[idx].getMethodName(),
                   traces[idx].getLineNumber()
                }));
            }

            t = t.getCause();
            if (t != null) {
                data.append("Caused by: ");
                data.append(t.getClass().getSimpleName());
            }
        } while (t != null);

        // The thread name comes after the last frame's newline, so it ends up on its own line,
        // e.g. " {main}".
        if (threadName != null) {
            data.append(String.format(" {%s}", new Object[] { threadName }));
        }

        return data.toString();
    }

    @Override
    protected String getDescription(Throwable t, StackTraceElement element, String threadName) {
        StringBuilder data = new StringBuilder();
        data.append(t.getClass().getSimpleName());
        // With a null element, the result is just the class name plus the optional thread part.
        if (element != null) {
            data.append(String.format(" (@%s:%s:%s)", new Object[] {
                    element.getClassName(),
                    element.getMethodName(),
                    element.getLineNumber()
            }));
        }
        if (threadName != null) {
            data.append(String.format(" {%s}", new Object[] { threadName }));
        }
        return data.toString();
    }
}
