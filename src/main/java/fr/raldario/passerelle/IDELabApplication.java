/*
 * Application entry point for this build. After the parent start-up, it copies this module's build
 * constants into the static Environment fields that the rest of the code reads.
 */
package fr.raldario.passerelle;

import com.google.android.gms.analytics.GoogleAnalytics;

import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.environment.Environment;

public class IDELabApplication extends ThuitApplication {

    @Override
    public void onCreate() {
        // The parent start-up runs before Environment is filled, so anything it does sees the
        // values that were there before.
        super.onCreate();

        Environment.DEBUG = BuildConfig.DEBUG;
        Environment.API = BuildConfig.API;
        Environment.LABORATORY = BuildConfig.LABORATORY;
        Environment.LOGIN = BuildConfig.LOGIN;
        Environment.PASSWORD = BuildConfig.PASSWORD;
        Environment.URL = BuildConfig.URL;
        Environment.VERSION_DISPLAY = BuildConfig.VERSION_DISPLAY;
        Environment.VERSION_CODE = BuildConfig.VERSION_CODE;
        Environment.VERSION_NAME = BuildConfig.VERSION_NAME;

        // In debug builds, analytics runs in dry-run mode, so hits are not sent.
        GoogleAnalytics.getInstance(this).setDryRun(Environment.DEBUG);
    }

}
