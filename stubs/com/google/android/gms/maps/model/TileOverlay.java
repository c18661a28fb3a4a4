// Stand-in for Google Maps (play-services-maps) TileOverlay, written for this project's build and
// Robolectric runs; Google Play services cannot run here.
package com.google.android.gms.maps.model;

/** Tiles from a TileProvider drawn under the other overlays, made by GoogleMap.addTileOverlay. */
public final class TileOverlay {
    private final Runnable onChange;
    private final TileProvider tileProvider;
    private final float zIndex;
    private volatile boolean removed;

    /** Made by GoogleMap.addTileOverlay; onChange is called after every change. */
    public TileOverlay(TileOverlayOptions options, Runnable onChange) {
        if (options.getTileProvider() == null) {
            throw new IllegalArgumentException("tileProvider must not be null.");
        }
        this.onChange = onChange;
        this.tileProvider = options.getTileProvider();
        this.zIndex = options.getZIndex();
    }

    public void remove() {
        removed = true;
        onChange.run();
    }

    public boolean isRemoved() {
        return removed;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public float getZIndex() {
        return zIndex;
    }
}
