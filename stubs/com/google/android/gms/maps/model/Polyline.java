// Stand-in for Google Maps (play-services-maps) Polyline, written for this project's build and
// Robolectric runs; Google Play services cannot run here.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A line on a map, made by GoogleMap.addPolyline from a copy of the options' points. */
public final class Polyline {
    private final Runnable onChange;
    private final List<LatLng> points;
    private final int color;
    private final float width;
    private final float zIndex;
    private volatile boolean visible = true;
    private volatile boolean removed;

    /** Made by GoogleMap.addPolyline; onChange is called after every change. */
    public Polyline(PolylineOptions options, Runnable onChange) {
        this.onChange = onChange;
        this.points = Collections.unmodifiableList(new ArrayList<>(options.getPoints()));
        this.color = options.getColor();
        this.width = options.getWidth();
        this.zIndex = options.getZIndex();
    }

    public void remove() {
        removed = true;
        onChange.run();
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        onChange.run();
    }

    public boolean isVisible() {
        return visible;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public float getZIndex() {
        return zIndex;
    }
}
