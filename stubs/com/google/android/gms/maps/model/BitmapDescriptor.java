/*
 * Stand-in for BitmapDescriptor of Google Maps (play-services-maps), whose map draws only inside
 * the Google Play services app, which no build or test machine has.
 */
package com.google.android.gms.maps.model;

/**
 * An image for a marker, made by {@link BitmapDescriptorFactory}.
 */
public final class BitmapDescriptor {

    private final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }

    /**
     * @return the drawable resource of the image
     */
    public int getResourceId() {
        return mResourceId;
    }
}
