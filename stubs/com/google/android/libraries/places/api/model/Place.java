// Stand-in for Google Places SDK (com.google.android.libraries.places) Place, written for this
// project's build and Robolectric runs; the Places SDK is not available here.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A picked place: its location and, when known, the viewport that shows it. */
public final class Place {
    /** The place data a caller asks the autocomplete screen to return. */
    public enum Field {
        LAT_LNG,
        VIEWPORT
    }

    private final LatLng latLng;
    private final LatLngBounds viewport;

    public Place(LatLng latLng, LatLngBounds viewport) {
        this.latLng = latLng;
        this.viewport = viewport;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    /** May be null. */
    public LatLngBounds getViewport() {
        return viewport;
    }
}
