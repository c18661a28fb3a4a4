// Stand-in for Google Maps (play-services-maps) OnMapReadyCallback, written for this project's
// build and Robolectric runs; Google Play services cannot run here.
package com.google.android.gms.maps;

/** Called on the main thread once the map of a MapFragment can be used. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
