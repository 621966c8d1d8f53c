/*
 * Base application object. At start-up it registers background job creators, initialises the
 * permission helper and installs the analytics tracker. It also holds app-wide state: the current
 * Environment and an online flag. updateBadge sums two DAO counts for that environment and shows
 * the total on the launcher icon.
 */
package fr.raldario.thuit;

import android.app.Application;

import com.evernote.android.job.JobManager;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import fr.raldario.core.dao.sql.VideoDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.utils.StackTraceUtils;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.services.Services;
import fr.raldario.thuit.utils.AnalyticsExceptionParser;
import fr.raldario.thuit_core.dao.sql.AnalysisResultHeaderDaoImpl;

import me.leolin.shortcutbadger.ShortcutBadger;

import pl.tajchert.nammu.Nammu;

public class ThuitApplication extends Application {

    /**
     * Stays null until setEnvironment is called; updateBadge does nothing while it is null.
     */
    private Environment mEnvironment;

    /**
     * Starts true and changes only through setOnline.
     */
    private boolean online = true;

    private Tracker mTracker;

    /**
     * Gets the default {@link com.google.android.gms.analytics.Tracker} for this {@link Application}.
     *
     * @return tracker
     */
    synchronized public Tracker getDefaultTracker() {
        // The tracker is created lazily once; synchronized stops two threads from each creating a
        // tracker and installing a handler.
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // To enable debug logging use: adb shell setprop log.tag.GAv4 DEBUG
            mTracker = analytics.newTracker(R.xml.app_tracker);

            // The reporter wraps the handler that was the default, so crashes are sent to
            // analytics and then passed to that previous handler.
            ExceptionReporter myHandler = new ExceptionReporter(
                    mTracker,                                                           // Currently used Tracker.
                    Thread.getDefaultUncaughtExceptionHandler(),                        // Current default uncaught exception handler.
                    this); // Context of the application.

            myHandler.setExceptionParser(new AnalyticsExceptionParser (this, null));
            // Installed only on the first call, so the default handler is never wrapped twice.
            Thread.setDefaultUncaughtExceptionHandler(myHandler);
        }

        return mTracker;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Initiate JobManager after creating JobManagerCreator
        JobManager.create(this).addJobCreator(new Services());
        Nammu.init(this);
        // Called here so crash reporting is active from start-up instead of from the first tracker
        // use.
        getDefaultTracker();
    }

    public Environment getEnvironment() {
        return mEnvironment;
    }

    public void setEnvironment(Environment environment) {
        mEnvironment = environment;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void updateBadge() {
        if (mEnvironment == null) {
            return;
        }
        try {
            AnalysisResultHeaderDaoImpl analysisResultHeaderDaoImpl = new AnalysisResultHeaderDaoImpl(this);
            VideoDaoImpl videoDaoImpl = new VideoDaoImpl(this);
            long analysisCount = analysisResultHeaderDaoImpl.count(mEnvironment, mEnvironment.getSampler().getServerPK(), Boolean.FALSE);
            long videoCount = videoDaoImpl.count(mEnvironment, Boolean.FALSE);
            // The two long counts are summed and cast to int for the badge.
            ShortcutBadger.applyCount(this, (int) (analysisCount + videoCount));
        } catch (DaoException e) {
            // DAO failures are reported as non-fatal exception hits, and the badge keeps its
            // previous count.
            getDefaultTracker().send(new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e)).setFatal(false).build());
        }
    }
}
