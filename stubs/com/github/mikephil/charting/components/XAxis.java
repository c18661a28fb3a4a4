// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart is not served here), written for
// this project's build and Robolectric runs.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/** The x axis: where its labels go, and its zero line. */
public class XAxis extends AxisBase {
    public enum XAxisPosition {
        TOP,
        BOTTOM
    }

    /** LEFT puts labels and axis line along the top of the content, RIGHT along its bottom. */
    public enum LabelPosition {
        LEFT,
        RIGHT
    }

    public enum LabelPlacement {
        OUTSIDE_CHART,
        INSIDE_CHART
    }

    private XAxisPosition position = XAxisPosition.TOP;
    private float zeroLineWidth = 1f;
    private int zeroLineColor = Color.GRAY;

    public XAxis() {
        yOffset = com.github.mikephil.charting.utils.Utils.convertDpToPixel(4f);
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }

    public LabelPosition getLabelPosition() {
        return position == XAxisPosition.TOP ? LabelPosition.LEFT : LabelPosition.RIGHT;
    }

    public LabelPlacement getLabelPlacement() {
        return LabelPlacement.OUTSIDE_CHART;
    }

    public boolean isDrawFirstLabelEnabled() {
        return true;
    }

    public boolean isDrawLastLabelEnabled() {
        return true;
    }

    public float getZeroLineWidth() {
        return zeroLineWidth;
    }

    public int getZeroLineColor() {
        return zeroLineColor;
    }
}
