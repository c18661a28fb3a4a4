/*
 * Fills a BarChart with how a track group's minutes spread over the 24 hours of the day or over
 * the 7 weekdays. Each setup method asks TrackBuilder for per-bucket minutes and picks a unit from
 * the largest bucket. It scales every positive bucket into that unit, styles the axes and installs
 * a single bar data set as the chart's data. Both methods share the same scaling and axis rules;
 * only the bucket count, the bar order and the x-axis labels differ.
 */
package app.track;

import com.github.mikephil.charting.charts.BarChart;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class ChartBuilder
{
    /**
     * Prepare chart data.
     * @param chart the destination chart in UI
     * @param trackGroup the track group to show
     * @param timeZone the time zone for getting weekday and hours
     */
    public static void setupHourChart(BarChart chart, TrackGroup trackGroup, TimeZone timeZone)
    {
        // The array is read at indexes 0 to 23 below, so it must hold at least 24 entries; entry i
        // becomes bar i.
        float[] dataValues = TrackBuilder.hourlyMinutes(trackGroup, timeZone);

        float max = 0;
        for (float value : dataValues)
        {
            max = Math.max(max, value);
        }

        // The unit follows the largest bucket: 2880 minutes or more gives days, 120 or more gives
        // hours, otherwise minutes stay. Example: a max of 300 minutes gives factor 60, so a
        // 90-minute bucket is drawn as 1.5.
        boolean multiDays = max >= (60 * (24 * 2)); // 2 days as minutes
        boolean multiHours = max >= (60 * 2); // 2 hours as minutes
        float factor = multiDays ? 60 * 24 : multiHours ? 60: 1;

        for (int i = 0; i < dataValues.length; ++i)
        {
            // Only positive values are divided, so zero buckets stay exactly zero.
            if (dataValues[i] > 0)
            {
                dataValues[i] = dataValues[i] / factor;
            }
        }

        chart.setDrawValueAboveBar(false);

        chart.getDescription().setEnabled(false);

        chart.getLegend().setEnabled(false);

        chart.setTouchEnabled(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularityEnabled(true);
        xAxis.setGranularity(1f);
        // Granularity 1 keeps the x labels on whole bar indexes, with twelve labels spread over
        // the 24 bars.
        xAxis.setLabelCount(12);

        AxisBase yAxis = chart.getAxisLeft();
        // The left-axis formatter is chosen with the same two flags as the factor, so the labels
        // stay in step with the scaled bar heights.
        if (multiDays)
        {
            yAxis.setValueFormatter(new DaysAxisFormatter());
        } else if (multiHours)
        {
            yAxis.setValueFormatter(new HoursAxisFormatter());
        } else
        {
            yAxis.setValueFormatter(new MetersAxisFormatter());
        }
        // The axis is pinned at zero and shows four labels at whole-unit steps.
        yAxis.setAxisMinimum(0f);
        yAxis.setGranularityEnabled(true);
        yAxis.setGranularity(1f);
        yAxis.setLabelCount(4);

        AxisBase yRightAxis = chart.getAxisRight();
        yRightAxis.setEnabled(false);

        List<BarEntry> yData = new ArrayList<>();
        // Exactly 24 bars at x positions 0 to 23, each reading dataValues at the same index.
        for (int i = 0; i < 24; ++i)
        {
            BarEntry entry = new BarEntry(i, dataValues[i]);
            yData.add(entry);
        }

        DataSet<BarEntry> yDataSet = new BarDataSet(yData, "Hours");
        // Both colour slots get the same value, so every bar shares one colour.
        yDataSet.setColors(HOURS_CHART_BAR_COLOR, HOURS_CHART_BAR_COLOR);

        ArrayList datasets = new ArrayList<>();
        datasets.add(yDataSet);
        BarData lineData = new BarData(datasets);
        lineData.setValueFormatter(new MetersAxisFormatter());

        chart.setData(lineData);
    }

    /**
     * Same scaling and styling as the hour chart, but the bars are rotated so the first bar is the
     * locale's first day of the week.
     */
    public static void setupWeekdayChart(BarChart chart, TrackGroup trackGroup, TimeZone timeZone)
    {
        // The default-locale Calendar supplies the first weekday as a Calendar constant from 1
        // (SUNDAY) to 7 (SATURDAY); this one value drives both the bar order and the x labels.
        Calendar cal = Calendar.getInstance();
        int firstDay = cal.getFirstDayOfWeek();

        // Read below at dayOfWeek - 1, so index 0 holds Calendar SUNDAY through index 6 for
        // SATURDAY; at least 7 entries are needed.
        float[] dataValues = TrackBuilder.weekdayMinutes(trackGroup, timeZone);

        float max = 0;
        for (float value : dataValues)
        {
            max = Math.max(max, value);
        }

        // Same unit thresholds and factor as the hour chart.
        boolean multiDays = max >= (60 * (24 * 2)); // 2 days as minutes
        boolean multiHours = max >= (60 * 2); // 2 hours as minutes
        float factor = multiDays ? 60 * 24 : multiHours ? 60: 1;

        for (int i = 0; i < dataValues.length; ++i)
        {
            if (dataValues[i] > 0)
            {
                dataValues[i] = dataValues[i] / factor;
            }
        }

        chart.setDrawValueAboveBar(false);

        chart.getDescription().setEnabled(false);

        chart.getLegend().setEnabled(false);

        chart.setTouchEnabled(false);

        XAxis xAxis = chart.getXAxis();
        // The formatter rotates its labels by firstDay in the same way the loop below rotates the
        // values, so each label sits under its own bar.
        xAxis.setValueFormatter(new WeekdayAxisFormatter(firstDay));
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularityEnabled(true);
        xAxis.setGranularity(1f);
        xAxis.setLabelCount(7);

        AxisBase yAxis = chart.getAxisLeft();
        if (multiDays)
        {
            yAxis.setValueFormatter(new DaysAxisFormatter());
        } else if (multiHours)
        {
            yAxis.setValueFormatter(new HoursAxisFormatter());
        } else
        {
            yAxis.setValueFormatter(new MetersAxisFormatter());
        }
        yAxis.setAxisMinimum(0f);
        yAxis.setGranularityEnabled(true);
        yAxis.setGranularity(1f);
        yAxis.setLabelCount(4);

        AxisBase yRightAxis = chart.getAxisRight();
        yRightAxis.setEnabled(false);

        List<BarEntry> yData = new ArrayList<>();
        for (int i = 0; i < 7; ++i)
        {
            // Rotates the week so bar 0 is the first weekday. Example: with firstDay 2 (MONDAY),
            // i=0 gives 2, i=5 gives 7 and i=6 gives (1+6)%7+1 = 1, so Sunday is the last bar and
            // reads dataValues[0].
            int dayOfWeek = 1 + (firstDay - 1 + i) % 7;

            BarEntry entry = new BarEntry(i, dataValues[dayOfWeek - 1]);
            yData.add(entry);
        }

        DataSet<BarEntry> yDataSet = new BarDataSet(yData, "Weekdays");
        yDataSet.setColors(WEEKDAY_CHART_BAR_COLOR, WEEKDAY_CHART_BAR_COLOR);

        ArrayList datasets = new ArrayList<>();
        datasets.add(yDataSet);
        BarData lineData = new BarData(datasets);
        lineData.setValueFormatter(new MetersAxisFormatter());

        chart.setData(lineData);
    }

    /**
     * ARGB colours with full alpha.
     */
    private static final int HOURS_CHART_BAR_COLOR = 0xffbb0000;
    private static final int WEEKDAY_CHART_BAR_COLOR = 0xffff6666;

}
