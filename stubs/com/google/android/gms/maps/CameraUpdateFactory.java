/*
 * Stand-in for CameraUpdateFactory of Google Maps (play-services-maps), whose map draws only inside
 * the Google Play services app, which no build or test machine has.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Makes the camera moves. Nothing is drawn, so the zoom and the padding have no effect here.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * @param latLng point to center on
     * @param zoom   zoom level
     * @return the move
     */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, null);
    }

    /**
     * @param bounds  bounds to fit, centered on
     * @param padding space in pixels between the bounds and the map edges
     * @return the move
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds.getCenter(), bounds);
    }
}
