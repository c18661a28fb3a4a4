// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart is not served here), written for
// this project's build and Robolectric runs.
package com.github.mikephil.charting.utils;

/**
 * Maps chart values to pixels of the content rectangle: xMin..xMax runs left to right and
 * yMin..yMax bottom to top.
 */
public class Transformer {
    private final ViewPortHandler viewPortHandler;
    private float xMin = 0f;
    private float xRange = 1f;
    private float yMin = 0f;
    private float yRange = 1f;

    public Transformer(ViewPortHandler viewPortHandler) {
        this.viewPortHandler = viewPortHandler;
    }

    /** Sets the value ranges; an empty range counts as 1. */
    public void prepareMatrixValuePx(float xChartMin, float deltaX, float deltaY, float yChartMin) {
        xMin = xChartMin;
        xRange = deltaX != 0 ? deltaX : 1f;
        yMin = yChartMin;
        yRange = deltaY != 0 ? deltaY : 1f;
    }

    /** Turns x,y value pairs into pixels, in place. */
    public void pointValuesToPixel(float[] pts) {
        for (int i = 0; i + 1 < pts.length; i += 2) {
            pts[i] = pixelX(pts[i]);
            pts[i + 1] = pixelY(pts[i + 1]);
        }
    }

    /** The pixel of a value pair. */
    public PointD getPixelForValues(float x, float y) {
        return PointD.getInstance(pixelX(x), pixelY(y));
    }

    /** The values at a pixel. */
    public PointD getValuesByTouchPoint(float x, float y) {
        double vx = xMin + (x - viewPortHandler.contentLeft()) / viewPortHandler.contentWidth() * xRange;
        double vy = yMin + (viewPortHandler.contentBottom() - y) / viewPortHandler.contentHeight() * yRange;
        return PointD.getInstance(vx, vy);
    }

    private float pixelX(float x) {
        return viewPortHandler.contentLeft() + (x - xMin) / xRange * viewPortHandler.contentWidth();
    }

    private float pixelY(float y) {
        return viewPortHandler.contentBottom() - (y - yMin) / yRange * viewPortHandler.contentHeight();
    }
}
