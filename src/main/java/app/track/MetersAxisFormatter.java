/*
 * Chart value formatter that truncates axis values to whole meters with an " m" suffix and leaves
 * bar labels empty; 120.6 becomes "120 m".
 */
package app.track;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;

public class MetersAxisFormatter extends ValueFormatter {


    @Override
    public String getFormattedValue(final float value) {
        return Integer.toString((int) value) + " m";
    }

    @Override
    public String getBarLabel(BarEntry axis) {
        return "";
    }

}
