package app.track;

import com.github.mikephil.charting.charts.BarChart;

import h5.h_2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Fills a BarChart from a TrackGroup. Each call rescales minutes to one unit and replaces the
 * chart's data.
 */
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
        float[] dataValues = TrackBuilder.hourlyMinutes(trackGroup, timeZone);

        float max = 0;
        for (float value : dataValues)
        {
            max = Math.max(max, value);
        }

        // The unit is picked from the largest bucket: at least 2880 minutes shows days, at least
        // 120 shows hours, otherwise minutes are left as they are. E.g. a max of 3000 gives factor
        // 1440, so 3000 becomes about 2.08.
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

        chart.getDescription().g(false);

        chart.getLegend().g(false);

        chart.setTouchEnabled(false);

        h_2 xAxis = chart.getXAxis();
        xAxis.N(h_2.a_2.BOTTOM);
        xAxis.D(false);
        xAxis.F(true);
        xAxis.E(1f);
        xAxis.G(12);

        h5.a_2 yAxis = chart.getAxisLeft();
        if (multiDays)
        {
            yAxis.J(new DaysAxisFormatter());
        } else if (multiHours)
        {
            yAxis.J(new HoursAxisFormatter());
        } else
        {
            yAxis.J(new MetersAxisFormatter());
        }
        yAxis.C(0f);
        yAxis.F(true);
        yAxis.E(1f);
        yAxis.G(4);

        h5.a_2 yRightAxis = chart.getAxisRight();
        yRightAxis.g(false);

        List<i5.c_2> yData = new ArrayList<>();
        // dataValues must hold at least 24 entries, and x is the hour index 0..23.
        for (int i = 0; i < 24; ++i)
        {
            i5.c_2 entry = new i5.c_2(i, dataValues[i]);
            yData.add(entry);
        }

        i5.f_2<i5.c_2> yDataSet = new i5.b_2(yData, "Hours");
        yDataSet.R(HOURS_CHART_BAR_COLOR, HOURS_CHART_BAR_COLOR);

        ArrayList datasets = new ArrayList<>();
        datasets.add(yDataSet);
        i5.h_2<m5.a_2> lineData = new i5.a_2(datasets);
        lineData.r(new MetersAxisFormatter());

        chart.setData(lineData);
    }

    public static void setupWeekdayChart(BarChart chart, TrackGroup trackGroup, TimeZone timeZone)
    {
        // firstDay comes from the default locale, not from timeZone. The same value must drive
        // both the axis formatter and the reordering below, so labels match bars.
        Calendar cal = Calendar.getInstance();
        int firstDay = cal.getFirstDayOfWeek();

        float[] dataValues = TrackBuilder.weekdayMinutes(trackGroup, timeZone);

        float max = 0;
        for (float value : dataValues)
        {
            max = Math.max(max, value);
        }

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

        chart.getDescription().g(false);

        chart.getLegend().g(false);

        chart.setTouchEnabled(false);

        h_2 xAxis = chart.getXAxis();
        xAxis.J(new WeekdayAxisFormatter(firstDay));
        xAxis.N(h_2.a_2.BOTTOM);
        xAxis.D(false);
        xAxis.F(true);
        xAxis.E(1f);
        xAxis.G(7);

        h5.a_2 yAxis = chart.getAxisLeft();
        if (multiDays)
        {
            yAxis.J(new DaysAxisFormatter());
        } else if (multiHours)
        {
            yAxis.J(new HoursAxisFormatter());
        } else
        {
            yAxis.J(new MetersAxisFormatter());
        }
        yAxis.C(0f);
        yAxis.F(true);
        yAxis.E(1f);
        yAxis.G(4);

        h5.a_2 yRightAxis = chart.getAxisRight();
        yRightAxis.g(false);

        List<i5.c_2> yData = new ArrayList<>();
        for (int i = 0; i < 7; ++i)
        {
            // dataValues is indexed by Calendar weekday minus one, so index 0 is Sunday. E.g.
            // firstDay 2 puts Monday (index 1) at x 0 and Sunday (index 0) at x 6.
            int dayOfWeek = 1 + (firstDay - 1 + i) % 7;

            i5.c_2 entry = new i5.c_2(i, dataValues[dayOfWeek - 1]);
            yData.add(entry);
        }

        i5.f_2<i5.c_2> yDataSet = new i5.b_2(yData, "Weekdays");
        yDataSet.R(WEEKDAY_CHART_BAR_COLOR, WEEKDAY_CHART_BAR_COLOR);

        ArrayList datasets = new ArrayList<>();
        datasets.add(yDataSet);
        i5.h_2<m5.a_2> lineData = new i5.a_2(datasets);
        lineData.r(new MetersAxisFormatter());

        chart.setData(lineData);
    }

    private static final int HOURS_CHART_BAR_COLOR = 0xffbb0000;
    private static final int WEEKDAY_CHART_BAR_COLOR = 0xffff6666;

}
