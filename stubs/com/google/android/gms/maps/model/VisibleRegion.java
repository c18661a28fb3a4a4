// Stand-in for Google Maps (play-services-maps) VisibleRegion, written for this project's build
// and Robolectric runs; Google Play services cannot run here.
package com.google.android.gms.maps.model;

/** The four corners of the visible (padded) map area and the bounds around them. */
public final class VisibleRegion {
    public final LatLng nearLeft;
    public final LatLng nearRight;
    public final LatLng farLeft;
    public final LatLng farRight;
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLng nearLeft, LatLng nearRight, LatLng farLeft, LatLng farRight,
            LatLngBounds latLngBounds) {
        this.nearLeft = nearLeft;
        this.nearRight = nearRight;
        this.farLeft = farLeft;
        this.farRight = farRight;
        this.latLngBounds = latLngBounds;
    }
}
