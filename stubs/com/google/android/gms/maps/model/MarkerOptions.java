/*
 * Stand-in for MarkerOptions of Google Maps (play-services-maps), whose map draws only inside the
 * Google Play services app, which no build or test machine has.
 */
package com.google.android.gms.maps.model;

/**
 * Describes a marker to add to the map.
 */
public final class MarkerOptions {

    private LatLng mPosition;

    private String mTitle;

    private String mSnippet;

    private BitmapDescriptor mIcon;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    /**
     * @param snippet text shown under the title, or null
     * @return these options
     */
    public MarkerOptions snippet(String snippet) {
        mSnippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }
}
