/*
 * Chart value formatter that truncates axis values to whole days with a " d" suffix and leaves bar
 * labels empty; 2.7 becomes "2 d".
 */
package app.track;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;

public class DaysAxisFormatter extends ValueFormatter {


    @Override
    public String getFormattedValue(final float value) {
        return Integer.toString((int) value) + " d";
    }

    @Override
    public String getBarLabel(BarEntry axis) {
        return "";
    }

}
