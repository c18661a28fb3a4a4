// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart is not served here), written for
// this project's build and Robolectric runs.
package com.github.mikephil.charting.data;

/** One x/y value of a data set. */
public class Entry {
    private final float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
