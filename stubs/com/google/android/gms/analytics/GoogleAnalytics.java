/*
 * Stand-in for GoogleAnalytics of Google Analytics v4 (play-services-analytics), which no package
 * registry serves. Only the members the application calls; no hit leaves the device.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

/**
 * Entry point of the analytics: one instance per process, which creates the trackers.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private boolean mDryRun;

    private GoogleAnalytics() {
    }

    /**
     * Gets the process-wide instance.
     *
     * @param context any context of the application
     * @return the instance
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /**
     * Creates a tracker. The configuration resource (tracking id...) only matters to the analytics
     * service, which is not rebuilt here.
     *
     * @param configResId XML resource of the tracker configuration
     * @return a new tracker
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    /**
     * In dry run the hits are not sent to the service. As this stand-in never sends any, it only
     * keeps the flag.
     *
     * @param dryRun true for dry run
     */
    public void setDryRun(boolean dryRun) {
        mDryRun = dryRun;
    }

    public boolean isDryRunEnabled() {
        return mDryRun;
    }

    /**
     * Reports an activity start. The service sends screen hits from it only for trackers
     * configured with automatic activity tracking, which the application's tracker is not, so
     * nothing is sent.
     *
     * @param activity the started activity
     */
    public void reportActivityStart(Activity activity) {
    }

    /**
     * Reports an activity stop; see {@link #reportActivityStart(Activity)}.
     *
     * @param activity the stopped activity
     */
    public void reportActivityStop(Activity activity) {
    }
}
