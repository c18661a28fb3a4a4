package app.track;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.DateFormatSymbols;

/**
 * Formats the weekday labels for the x axis
 */
public class WeekdayAxisFormatter extends ValueFormatter
{
    private final String[] weekdayNames;
    private final int firstDay;

    public WeekdayAxisFormatter(int firstDay)
    {
        this.firstDay = firstDay;
        this.weekdayNames = new DateFormatSymbols().getShortWeekdays();
    }

    /**
     * Maps bar index 0..6 to a short weekday name counted from firstDay; e.g. firstDay 2 with
     * value 6 gives index 1.
     */
    @Override
    public String getAxisLabel(float value, AxisBase axis)
    {
        int first = this.firstDay - 1; // -1, because the Calendar weekday constants start at 1
        int i = ((int) value + first) % 7 + 1; // use value to add number of days to week day

        return this.weekdayNames[i];
    }
}
