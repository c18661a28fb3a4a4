/*
 * Chart value formatter that truncates axis values to whole hours with an " h" suffix and leaves
 * bar labels empty; 5.9 becomes "5 h".
 */
package app.track;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;

public class HoursAxisFormatter extends ValueFormatter {


    @Override
    public String getFormattedValue(final float value) {
        return Integer.toString((int) value) + " h";
    }

    @Override
    public String getBarLabel(BarEntry axis) {
        return "";
    }

}
