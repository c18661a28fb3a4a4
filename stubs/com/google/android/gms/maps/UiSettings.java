// Stand-in for Google Maps (play-services-maps) UiSettings, written for this project's build and
// Robolectric runs; Google Play services cannot run here.
package com.google.android.gms.maps;

/** The map's on-screen controls and gestures; this map keeps the flags and has no controls. */
public final class UiSettings {
    private volatile boolean mapToolbarEnabled = true;
    private volatile boolean myLocationButtonEnabled = true;
    private volatile boolean allGesturesEnabled = true;

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public boolean isMapToolbarEnabled() {
        return mapToolbarEnabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }

    /** Taps on markers still work when gestures are off; only panning and zooming would stop. */
    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }

    public boolean isAllGesturesEnabled() {
        return allGesturesEnabled;
    }
}
