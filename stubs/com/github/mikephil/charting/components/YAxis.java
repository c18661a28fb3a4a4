// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart is not served here), written for
// this project's build and Robolectric runs.
package com.github.mikephil.charting.components;

/** A value axis, left or right of the chart. */
public class YAxis extends AxisBase {
}
