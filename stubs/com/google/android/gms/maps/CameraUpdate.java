/*
 * Stand-in for CameraUpdate of Google Maps (play-services-maps), whose map draws only inside the
 * Google Play services app, which no build or test machine has.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move, made by {@link CameraUpdateFactory}: the point to center on and, when the move
 * fits bounds, those bounds.
 */
public final class CameraUpdate {

    final LatLng target;

    final LatLngBounds bounds;

    CameraUpdate(LatLng target, LatLngBounds bounds) {
        this.target = target;
        this.bounds = bounds;
    }
}
