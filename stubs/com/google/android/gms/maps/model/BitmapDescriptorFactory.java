/*
 * Stand-in for BitmapDescriptorFactory of Google Maps (play-services-maps), whose map draws only
 * inside the Google Play services app, which no build or test machine has.
 */
package com.google.android.gms.maps.model;

/**
 * Makes the marker images.
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /**
     * @param resourceId drawable resource of the image
     * @return the image
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
