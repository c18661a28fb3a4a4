// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart is not served here), written for
// this project's build and Robolectric runs.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/** The data of a bar chart; each bar is barWidth x units wide (0.85 unless set). */
public class BarData extends ChartData<IBarDataSet> {
    private float barWidth = 0.85f;

    public BarData(List<IBarDataSet> dataSets) {
        super(dataSets);
    }

    public float getBarWidth() {
        return barWidth;
    }
}
