// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart is not served here), written for
// this project's build and Robolectric runs.
package com.github.mikephil.charting.utils;

/** A point in doubles, handed out by getInstance and handed back by recycleInstance. */
public class PointD {
    public double x;
    public double y;

    private PointD(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public static PointD getInstance(double x, double y) {
        return new PointD(x, y);
    }

    /** This stand-in keeps no pool: the point is left to the garbage collector. */
    public static void recycleInstance(PointD instance) {
    }
}
