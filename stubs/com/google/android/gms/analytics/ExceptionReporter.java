/*
 * Stand-in for ExceptionReporter of Google Analytics v4 (play-services-analytics), which no package
 * registry serves.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;

/**
 * Uncaught exception handler that sends a fatal exception hit, then hands the crash on to the
 * handler it wraps.
 */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

    private final Tracker mTracker;

    private final Thread.UncaughtExceptionHandler mOriginalHandler;

    private ExceptionParser mExceptionParser;

    /**
     * @param tracker         tracker the hits are sent to
     * @param originalHandler handler the crash is handed on to, or null
     * @param context         context of the application, used by the default parser
     */
    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler originalHandler, Context context) {
        mTracker = tracker;
        mOriginalHandler = originalHandler;
        mExceptionParser = new StandardExceptionParser(context, new ArrayList<String>());
    }

    public void setExceptionParser(ExceptionParser exceptionParser) {
        mExceptionParser = exceptionParser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable t) {
        mTracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(mExceptionParser.getDescription(thread != null ? thread.getName() : null, t))
                .setFatal(true)
                .build());
        if (mOriginalHandler != null) {
            mOriginalHandler.uncaughtException(thread, t);
        }
    }
}
