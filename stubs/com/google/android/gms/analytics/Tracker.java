/*
 * Stand-in for Tracker of Google Analytics v4 (play-services-analytics), which no package registry
 * serves. The analytics service is not rebuilt: the tracker keeps and logs the hits it is sent.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives hits built with {@link HitBuilders}. Hits come from any thread, so access is
 * synchronized.
 */
public class Tracker {

    private static final String TAG = "GAv4";

    /**
     * Parameters sent with every later hit.
     */
    private final Map<String, String> mParams = new HashMap<>();

    private final List<Map<String, String>> mHits = new ArrayList<>();

    Tracker() {
    }

    /**
     * Sets a parameter sent with every later hit, e.g. "&uid".
     *
     * @param key   parameter key
     * @param value parameter value
     */
    public synchronized void set(String key, String value) {
        mParams.put(key, value);
    }

    /**
     * Sends a hit: the parameters set on the tracker, overridden by those of the hit.
     *
     * @param params hit parameters
     */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(mParams);
        hit.putAll(params);
        mHits.add(hit);
        Log.d(TAG, "Hit: " + hit);
    }

    /**
     * @return a copy of the hits sent so far, oldest first
     */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<>(mHits);
    }
}
