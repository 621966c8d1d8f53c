/*
 * Stand-in for StandardExceptionParser of Google Analytics v4 (play-services-analytics), which no
 * package registry serves.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Describes an exception by its root cause: the cause's simple class name, the most relevant stack
 * frame (the first one in the application's packages, else the first one) and the thread name.
 */
public class StandardExceptionParser implements ExceptionParser {

    private final List<String> mIncludedPackages = new ArrayList<>();

    /**
     * @param context            context of the application, whose package counts as relevant
     * @param additionalPackages further relevant packages, or null
     */
    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
        mIncludedPackages.add(context.getPackageName());
        if (additionalPackages != null) {
            mIncludedPackages.addAll(additionalPackages);
        }
    }

    @Override
    public String getDescription(String threadName, Throwable t) {
        Throwable cause = t;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        return getDescription(cause, getBestStackTraceElement(cause), threadName);
    }

    private StackTraceElement getBestStackTraceElement(Throwable t) {
        StackTraceElement[] elements = t.getStackTrace();
        if (elements.length == 0) {
            return null;
        }
        for (StackTraceElement element : elements) {
            for (String packageName : mIncludedPackages) {
                if (element.getClassName().startsWith(packageName)) {
                    return element;
                }
            }
        }
        return elements[0];
    }

    /**
     * @param t          the root cause
     * @param element    its most relevant stack frame, or null
     * @param threadName name of the thread, or null
     * @return e.g. "IllegalStateException (@MapActivity:onCreate:42) {main}"
     */
    protected String getDescription(Throwable t, StackTraceElement element, String threadName) {
        StringBuilder description = new StringBuilder(t.getClass().getSimpleName());
        if (element != null) {
            String className = element.getClassName();
            description.append(String.format(" (@%s:%s:%s)",
                    className.substring(className.lastIndexOf('.') + 1),
                    element.getMethodName(),
                    element.getLineNumber()));
        }
        if (threadName != null) {
            description.append(String.format(" {%s}", threadName));
        }
        return description.toString();
    }
}
