/*
 * Stand-in for ExceptionParser of Google Analytics v4 (play-services-analytics), which no package
 * registry serves.
 */
package com.google.android.gms.analytics;

/**
 * Turns an uncaught exception into the description of its analytics hit.
 */
public interface ExceptionParser {

    /**
     * @param threadName name of the thread that threw, or null
     * @param t          the exception
     * @return the description
     */
    String getDescription(String threadName, Throwable t);
}
