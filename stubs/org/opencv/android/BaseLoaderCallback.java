/*
 * Stand-in for BaseLoaderCallback of OpenCV's Android glue (org.opencv.android), which no package
 * registry serves.
 */
package org.opencv.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Callback whose default handling of a failed load logs it and closes the activity, which cannot
 * work without OpenCV. Subclasses handle {@link #SUCCESS}.
 */
public abstract class BaseLoaderCallback implements LoaderCallbackInterface {

    private static final String TAG = "OpenCVLoader/BaseLoaderCallback";

    private final Context mAppContext;

    /**
     * @param appContext the activity that needs OpenCV
     */
    public BaseLoaderCallback(Context appContext) {
        mAppContext = appContext;
    }

    @Override
    public void onManagerConnected(int status) {
        if (status != SUCCESS) {
            Log.e(TAG, "OpenCV loading failed, status " + status);
            if (mAppContext instanceof Activity) {
                ((Activity) mAppContext).finish();
            }
        }
    }
}
