/*
 * Stand-in for OpenCVLoader of OpenCV's Android glue (org.opencv.android), which no package
 * registry serves. The natives come from the served org.openpnp:opencv jar, for Linux x86_64 and
 * ARMv8, loaded by nu.pattern.OpenCV; there is no OpenCV Manager.
 */
package org.opencv.android;

import android.content.Context;
import android.util.Log;

import nu.pattern.OpenCV;

/**
 * Loads the OpenCV natives.
 */
public class OpenCVLoader {

    private static final String TAG = "OpenCVLoader";

    private OpenCVLoader() {
    }

    /**
     * Loads the natives bundled with the application.
     *
     * @return true when they are loaded
     */
    public static boolean initDebug() {
        try {
            OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "OpenCV natives not loaded", e);
            return false;
        }
    }

    /**
     * Loads the natives, then reports the outcome to the callback. The requested version is the
     * one the OpenCV Manager would pick; here the bundled natives are the only ones.
     *
     * @param version  OpenCV version wanted, e.g. "3.1.0"
     * @param context  context of the caller
     * @param callback receives {@link LoaderCallbackInterface#SUCCESS} or
     *                 {@link LoaderCallbackInterface#INIT_FAILED}
     * @return true, the load was attempted
     */
    public static boolean initAsync(String version, Context context, LoaderCallbackInterface callback) {
        callback.onManagerConnected(initDebug() ? LoaderCallbackInterface.SUCCESS : LoaderCallbackInterface.INIT_FAILED);
        return true;
    }
}
