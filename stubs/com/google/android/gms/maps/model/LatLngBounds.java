/*
 * Stand-in for LatLngBounds of Google Maps (play-services-maps), whose map draws only inside the
 * Google Play services app, which no build or test machine has.
 */
package com.google.android.gms.maps.model;

/**
 * A latitude/longitude rectangle. It may cross the 180th meridian, in which case the southwest
 * longitude is greater than the northeast one.
 */
public final class LatLngBounds {

    public final LatLng southwest;

    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    /**
     * @return the middle of the rectangle, across the 180th meridian when the bounds cross it
     */
    public LatLng getCenter() {
        double west = southwest.longitude;
        double east = northeast.longitude;
        return new LatLng((southwest.latitude + northeast.latitude) / 2D,
                west <= east ? (west + east) / 2D : (west + east + 360D) / 2D);
    }

    /**
     * Computes the smallest bounds holding every included point.
     */
    public static final class Builder {

        private double mSouth = Double.POSITIVE_INFINITY;

        private double mNorth = Double.NEGATIVE_INFINITY;

        private double mWest = Double.NaN;

        private double mEast = Double.NaN;

        /**
         * Widens the bounds to hold the point. A longitude outside them widens the side, west or
         * east, that needs the smaller stretch.
         *
         * @param point point to hold
         * @return this builder
         */
        public Builder include(LatLng point) {
            mSouth = Math.min(mSouth, point.latitude);
            mNorth = Math.max(mNorth, point.latitude);
            double lng = point.longitude;
            if (Double.isNaN(mWest)) {
                mWest = lng;
                mEast = lng;
            } else if (!containsLongitude(lng)) {
                if ((mWest - lng + 360D) % 360D < (lng - mEast + 360D) % 360D) {
                    mWest = lng;
                } else {
                    mEast = lng;
                }
            }
            return this;
        }

        private boolean containsLongitude(double lng) {
            return mWest <= mEast
                    ? mWest <= lng && lng <= mEast
                    : mWest <= lng || lng <= mEast;
        }

        /**
         * @return the bounds
         * @throws IllegalStateException when no point was included
         */
        public LatLngBounds build() {
            if (Double.isNaN(mWest)) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(mSouth, mWest), new LatLng(mNorth, mEast));
        }
    }
}
