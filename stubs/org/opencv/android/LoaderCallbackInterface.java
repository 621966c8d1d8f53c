/*
 * Stand-in for LoaderCallbackInterface of OpenCV's Android glue (org.opencv.android), which no
 * package registry serves.
 */
package org.opencv.android;

/**
 * Receives the outcome of loading the OpenCV natives.
 */
public interface LoaderCallbackInterface {

    /**
     * The natives are loaded.
     */
    int SUCCESS = 0;

    /**
     * The natives could not be loaded.
     */
    int INIT_FAILED = 0xff;

    /**
     * @param status {@link #SUCCESS} or {@link #INIT_FAILED}
     */
    void onManagerConnected(int status);
}
