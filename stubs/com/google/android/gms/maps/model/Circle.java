// Stand-in for Google Maps (play-services-maps) Circle, written for this project's build and
// Robolectric runs; Google Play services cannot run here.
package com.google.android.gms.maps.model;

/** A circle on the earth's surface, made by GoogleMap.addCircle. */
public final class Circle {
    private final Runnable onChange;
    private final LatLng center;
    private final double radius;
    private final int strokeColor;
    private final float strokeWidth;
    private final int fillColor;
    private volatile boolean removed;

    /** Made by GoogleMap.addCircle; onChange is called after every change. */
    public Circle(CircleOptions options, Runnable onChange) {
        if (options.getCenter() == null) {
            throw new IllegalArgumentException("center must not be null.");
        }
        this.onChange = onChange;
        this.center = options.getCenter();
        this.radius = options.getRadius();
        this.strokeColor = options.getStrokeColor();
        this.strokeWidth = options.getStrokeWidth();
        this.fillColor = options.getFillColor();
    }

    public void remove() {
        removed = true;
        onChange.run();
    }

    public boolean isRemoved() {
        return removed;
    }

    public LatLng getCenter() {
        return center;
    }

    /** Radius in meters. */
    public double getRadius() {
        return radius;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getFillColor() {
        return fillColor;
    }
}
