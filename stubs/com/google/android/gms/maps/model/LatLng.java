/*
 * Stand-in for LatLng of Google Maps (play-services-maps), whose map draws only inside the Google
 * Play services app, which no build or test machine has.
 */
package com.google.android.gms.maps.model;

/**
 * A point in degrees. The latitude is clamped to [-90, 90], the longitude brought into
 * [-180, 180).
 */
public final class LatLng {

    public final double latitude;

    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90D, Math.min(90D, latitude));
        this.longitude = -180D <= longitude && longitude < 180D
                ? longitude
                : ((longitude - 180D) % 360D + 360D) % 360D - 180D;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LatLng)) {
            return false;
        }
        LatLng other = (LatLng) o;
        return Double.doubleToLongBits(latitude) == Double.doubleToLongBits(other.latitude)
                && Double.doubleToLongBits(longitude) == Double.doubleToLongBits(other.longitude);
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(latitude) + Double.hashCode(longitude);
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
