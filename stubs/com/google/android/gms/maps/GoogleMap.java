/*
 * Stand-in for GoogleMap of Google Maps (play-services-maps), whose map draws only inside the
 * Google Play services app, which no build or test machine has. This map draws nothing: it keeps
 * the markers, map type and camera it is given.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map shown by a {@link MapFragment}.
 */
public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    /**
     * Receives the end of the map's first rendering.
     */
    public interface OnMapLoadedCallback {

        void onMapLoaded();
    }

    private final View mView;

    private final List<MarkerOptions> mMarkers = new ArrayList<>();

    private int mMapType = MAP_TYPE_NORMAL;

    private boolean mMyLocationEnabled;

    private LatLng mCameraTarget;

    private LatLngBounds mCameraBounds;

    GoogleMap(View view) {
        mView = view;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public int getMapType() {
        return mMapType;
    }

    /**
     * Shows the device's position. The caller must hold the location permission.
     *
     * @param enabled true to show it
     */
    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    /**
     * The map counts as rendered once its view is attached to a window: the callback runs once,
     * on the main thread, from then on.
     *
     * @param callback called once
     */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        mView.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    public void addMarker(MarkerOptions options) {
        mMarkers.add(options);
    }

    /**
     * Removes every marker.
     */
    public void clear() {
        mMarkers.clear();
    }

    /**
     * @return the markers added, oldest first
     */
    public List<MarkerOptions> getMarkers() {
        return Collections.unmodifiableList(mMarkers);
    }

    public void moveCamera(CameraUpdate update) {
        mCameraTarget = update.target;
        mCameraBounds = update.bounds;
    }

    /**
     * @return the point the camera centers on, or null while it has not moved
     */
    public LatLng getCameraTarget() {
        return mCameraTarget;
    }

    /**
     * @return the bounds the camera was fitted to, or null when its last move was not a fit
     */
    public LatLngBounds getCameraBounds() {
        return mCameraBounds;
    }
}
