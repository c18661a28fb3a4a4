// Stand-in for Google Maps (play-services-maps) TileOverlayOptions, written for this project's
// build and Robolectric runs; Google Play services cannot run here.
package com.google.android.gms.maps.model;

/** Provider and z-index of a new tile overlay; setters return this for chaining. */
public final class TileOverlayOptions {
    private TileProvider tileProvider;
    private float zIndex;

    public TileOverlayOptions() {
    }

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    public TileOverlayOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public float getZIndex() {
        return zIndex;
    }
}
