// Stand-in for Google Maps (play-services-maps) Marker, written for this project's build and
// Robolectric runs; Google Play services cannot run here.
package com.google.android.gms.maps.model;

/**
 * A marker on a map. The map made it from MarkerOptions; changes call the map's change hook so
 * the map view redraws, and remove() takes it off the map.
 */
public final class Marker {
    private final Runnable onChange;
    private final LatLng position;
    private volatile BitmapDescriptor icon;
    private final String title;
    private final String snippet;
    private final float anchorU;
    private final float anchorV;
    private final float zIndex;
    private final boolean draggable;
    private volatile boolean removed;

    /** Made by GoogleMap.addMarker; onChange is called after every change. */
    public Marker(MarkerOptions options, Runnable onChange) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.onChange = onChange;
        this.position = options.getPosition();
        this.icon = options.getIcon() != null ? options.getIcon() : BitmapDescriptorFactory.defaultMarker();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.anchorU = options.getAnchorU();
        this.anchorV = options.getAnchorV();
        this.zIndex = options.getZIndex();
        this.draggable = options.isDraggable();
    }

    public void remove() {
        removed = true;
        onChange.run();
    }

    public boolean isRemoved() {
        return removed;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon != null ? icon : BitmapDescriptorFactory.defaultMarker();
        onChange.run();
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean isDraggable() {
        return draggable;
    }
}
