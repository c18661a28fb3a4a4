/*
 * Tests the track store and the views built on it with a fixed two-day log: an hour at A and half
 * an hour at B on day one, half an hour back at A on day two, with a fix every five minutes. setUp
 * and tearDown clear DistanceStore's static instance by reflection so each test gets a new store
 * on a themed context. The tests follow stored points through TrackBuilder's grouping and timeline
 * to bound adapter rows, checking counts, durations, chart values and distance text in metric and
 * imperial units. They also check the export and a later day rewrite when an unfinished rewrite
 * file is left in the log folder.
 */
package app.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import app.time.TimeRange;
import eu.brisario.photomap.pro.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {

    /** Wednesday 2024-05-01 10:00 UTC. */
    private static final long T = 1714557600000L;
    /**
     * Milliseconds in one minute, the unit of every time offset below.
     */
    private static final long MIN = 60000L;
    private static final double LAT_A = 48.1, LON_A = 11.5;
    /** About 1.2 km north of A. */
    private static final double LAT_B = 48.1108, LON_B = 11.5;

    private Context context;

    @Before
    public void setUp() throws Exception {
        // The app theme is applied so that the adapters can inflate their themed rows.
        context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        resetStore();
    }

    @After
    public void tearDown() throws Exception {
        resetStore();
    }

    private static void resetStore() throws Exception {
        // Setting the static instance to null makes the next getInstance build a new store, so no
        // store from an earlier test carries over.
        Field instance = DistanceStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static TrackPoint point(long time, double lat, double lon) {
        Location location = new Location("gps");
        location.setTime(time);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        return new TrackPoint(location);
    }

    /** A fix every 5 minutes from..to, wobbling a few metres around the place. */
    private static void stay(List<TrackPoint> points, long from, long to, double lat, double lon) {
        int i = 0;
        // Odd-numbered fixes sit 0.00003 degrees, about 3 m, north of the place and even ones on
        // it; an hour from 10:00 to 11:00 gives 13 fixes.
        for (long t = from; t <= to; t += 5 * MIN, i++) {
            points.add(point(t, lat + (i % 2) * 0.00003, lon));
        }
    }

    /**
     * Day 1: an hour at A (10:00-11:00), then 1.2 km to B, half an hour at B (11:10-11:40).
     * Day 2: half an hour at A (09:00-09:30).
     */
    private static List<TrackPoint> log() {
        List<TrackPoint> points = new ArrayList<>();
        stay(points, T, T + 60 * MIN, LAT_A, LON_A);
        stay(points, T + 70 * MIN, T + 100 * MIN, LAT_B, LON_B);
        // 23 hours after T falls at 09:00 UTC on the next day.
        stay(points, T + 23 * 60 * MIN, T + 23 * 60 * MIN + 30 * MIN, LAT_A, LON_A);
        return points;
    }

    private <VH extends RecyclerView.ViewHolder> VH bind(RecyclerView.Adapter<VH> adapter, int position) {
        // Creates the holder for the view type of that position, with a FrameLayout as parent,
        // then binds it as the RecyclerView would.
        VH holder = adapter.createViewHolder(new FrameLayout(context), adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    @Test
    public void thePlacesListGroupsTheStaysOfOnePlaceWithTheirCharts() throws Exception {
        DistanceStore store = DistanceStore.getInstance(context);
        store.saveRecords(log(), true);

        // As the map's places list: the stays of all logged points, grouped by place.
        List<TrackGroup> groups = TrackBuilder.clusterSegments(store.getSummaries());
        Collections.sort(groups, new DurationComparator());

        assertEquals(2, groups.size());
        TrackGroup home = groups.get(0);
        assertEquals(2, home.getTracks().size());
        // 60 minutes on day one plus 30 on day two at A.
        assertEquals(90 * MIN, home.getDuration());
        assertEquals(LAT_A, home.getCenter().getLatitude(), 0.0001);
        assertEquals(LON_A, home.getCenter().getLongitude(), 0.0001);
        assertEquals(LAT_B, groups.get(1).getCenter().getLatitude(), 0.0001);

        TrackAdapter adapter = new TrackAdapter(groups, TimeZone.getTimeZone("UTC"), null, null);
        TrackAdapter.TrackViewHolder row = bind(adapter, 0);
        // The count shows the two stays at A followed by a multiplication sign.
        assertEquals("2 \u00d7", row.countText.getText().toString());
        assertNotNull(row.thumbnail.getDrawable());

        // Minutes per hour of day: 30 at 9 h (day 2), 60 at 10 h (day 1); the axis shows minutes.
        IBarDataSet hours = row.hourChart.getData().getDataSets().get(0);
        assertEquals(24, hours.getEntryCount());
        assertEquals(30f, hours.getEntryForIndex(9).getY(), 0);
        assertEquals(60f, hours.getEntryForIndex(10).getY(), 0);
        assertEquals(0f, hours.getEntryForIndex(11).getY(), 0);
        assertEquals("60 m", row.hourChart.getAxisLeft().getValueFormatter().getAxisLabel(60f, null));
        // Weekdays from the locale's first day (Sunday here): Wednesday 60, Thursday 30.
        BarChart week = row.weekChart;
        IBarDataSet days = week.getData().getDataSets().get(0);
        // With Sunday at index 0, Wednesday is index 3 with day one's 60 minutes and Thursday
        // index 4 with day two's 30.
        assertEquals(60f, days.getEntryForIndex(3).getY(), 0);
        assertEquals(30f, days.getEntryForIndex(4).getY(), 0);
        assertEquals("Wed", week.getXAxis().getFormattedLabel(indexOf(week, 3f)));
    }

    /** The index of an x-axis label value, after the chart laid out its labels. */
    private static int indexOf(BarChart chart, float value) {
        // computeEntries over -0.5 to 6.5 lays out labels for the seven bars 0 to 6, so entries
        // can be searched.
        chart.getXAxis().computeEntries(-0.5f, 6.5f);
        float[] entries = chart.getXAxis().entries;
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] == value) {
                return i;
            }
        }
        // Fails the test when no laid-out label has that value.
        throw new AssertionError("no label " + value);
    }

    @Test
    public void distancesComeOutInTheUnitsTheirViewsShow() throws Exception {
        DistanceStore store = DistanceStore.getInstance(context);
        List<TrackPoint> points = log();
        store.saveRecords(points, true);

        // Diary, trip and folder rows take this as metres.
        Double day1 = store.getDistance(T, T + 100 * MIN);
        List<TrackPoint> day1Points = store.readRange(T, T + 100 * MIN);
        // getDistance for day one must equal the summed distance of the points read for the same
        // range, to within 1e-6 m.
        assertEquals(TrackPoint.totalDistanceMeters(day1Points), day1, 1e-6);
        assertTrue(day1 > 1200 && day1 < 1300);

        // The sections list: stay at A, the way to B, stay at B.
        List<TrackSegment> sections = TrackBuilder.buildTimeline(day1Points);
        assertEquals(3, sections.size());
        assertTrue(sections.get(1) instanceof SummaryStats);
        TimeRange range = new TimeRange(T, T + 100 * MIN);
        TrackListAdapter metric = new TrackListAdapter(sections, range, TimeZone.getTimeZone("UTC"), false, null, null);
        TrackListAdapter.TrackViewHolder row = (TrackListAdapter.TrackViewHolder) bind(metric, 1);
        assertEquals("1.2 km", row.distanceView.getText().toString());
        // About 1.2 km from 11:00 to 11:10, a sixth of an hour, gives 7.2 km/h, shown as 7 km/h.
        assertEquals("7 km/h", row.speedView.getText().toString());
        TrackListAdapter imperial = new TrackListAdapter(sections, range, TimeZone.getTimeZone("UTC"), true, null, null);
        row = (TrackListAdapter.TrackViewHolder) bind(imperial, 1);
        // 1200 m is about 1312 yd, so the imperial row shows a four-digit yard value starting with
        // 13.
        assertTrue(row.distanceView.getText().toString().matches("13\\d\\d yd"));

        // The positions list: the step from the last fix at A to the first at B.
        int first = day1Points.indexOf(point(T + 70 * MIN, LAT_B, LON_B));
        TrackAdapter2 positions = new TrackAdapter2(day1Points, range, TimeZone.getTimeZone("UTC"), false, null, null);
        // The positions row for that fix shows the step from the previous fix, the last one at A.
        TextView step = bind(positions, first).itemView.findViewById(R.id.distance);
        assertEquals("1.2 km", step.getText().toString());
        positions = new TrackAdapter2(day1Points, range, TimeZone.getTimeZone("UTC"), true, null, null);
        step = bind(positions, first).itemView.findViewById(R.id.distance);
        assertTrue(step.getText().toString().matches("13\\d\\d yd"));
    }

    @Test
    public void aRewriteLeftUnfinishedBringsNothingBackToTheExportOrTheDay() throws Exception {
        DistanceStore store = DistanceStore.getInstance(context);
        List<TrackPoint> points = log();
        store.saveRecords(points, true);
        // A rewrite of the second day stopped before it could take the day file's place.
        TrackPoint stray = point(T + 24 * 60 * MIN, LAT_B, LON_B);
        File logDir = context.getDir("logs", Context.MODE_PRIVATE);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(logDir, "2024-05-02.phm.tmp")))) {
            stray.writeTo(out);
        }

        // The export is read back point by point until the stream ends, and must equal exactly the
        // saved log, without the stray point.
        ByteArrayOutputStream export = new ByteArrayOutputStream();
        store.exportBinary(new DataOutputStream(export));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(export.toByteArray()));
        List<TrackPoint> exported = new ArrayList<>();
        try {
            for (; ; )
                exported.add(new TrackPoint(in));
        } catch (EOFException end) {
            // The comparison runs only once EOFException marks the end of the exported points.
            assertEquals(points, exported);
        }

        // The next rewrite of that day starts afresh.
        store.saveRecords(Collections.singletonList(point(T + 25 * 60 * MIN, LAT_A, LON_A)), true);
        assertFalse(store.readRange(T + 23 * 60 * MIN, T + 26 * 60 * MIN).contains(stray));
    }

    @Test
    public void aMovementKeepsEveryStepAcrossAShortStopAndNoSpeedForFixesOfOneTime() {
        // 500 m in a minute, a one-minute stop, then 1 km on: one movement of 1.5 km.
        List<TrackPoint> points = Arrays.asList(point(T, 48.1, 11.5), point(T + MIN, 48.1045, 11.5),
                point(T + 2 * MIN, 48.1045, 11.5), point(T + 3 * MIN, 48.1135, 11.5));
        List<TrackSegment> sections = TrackBuilder.buildTimeline(points);
        // The one-minute stop does not split the movement; 500 m plus 1 km gives about 1500 m,
        // within 20 m.
        assertEquals(1, sections.size());
        assertEquals(1500, sections.get(0).getDistanceMeters(), 20);
        TrackListAdapter adapter = new TrackListAdapter(sections, new TimeRange(T, T + 3 * MIN),
                TimeZone.getTimeZone("UTC"), false, null, null);
        TrackListAdapter.TrackViewHolder row = (TrackListAdapter.TrackViewHolder) bind(adapter, 0);
        assertEquals("1.5 km", row.distanceView.getText().toString());

        // Two fixes with the same time give no speed and the slowest category.
        sections = TrackBuilder.buildTimeline(Arrays.asList(point(T, LAT_A, LON_A), point(T, LAT_B, LON_B)));
        SummaryStats jump = (SummaryStats) sections.get(0);
        // The section is expected to report a maximum speed of 0 and category 1.
        assertEquals(0, jump.getMaxSpeed(), 0);
        assertEquals(1, jump.getCategory());
    }
}
