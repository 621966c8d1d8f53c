/*
 * Stand-in for OnMapReadyCallback of Google Maps (play-services-maps), whose map draws only inside
 * the Google Play services app, which no build or test machine has.
 */
package com.google.android.gms.maps;

/**
 * Receives the map once it is ready to use.
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
