/*
 * Robolectric tests that run the trip feature end to end: trips are made, edited, listed and
 * deleted through TripActivity and TripAdapter, while PhotoMapService scans EXIF-dated JPEGs and
 * DistanceStore holds a stored track. Helpers write the photos, start the service and wait for its
 * first scan, bind adapter rows without a laid-out RecyclerView, and work the date picker dialogs.
 * Each check reads the trips back from TripDatabase and rebuilds the list in tripList, so what is
 * asserted is what was stored. The shared store singletons are reset before and after every test.
 */
package eu.brisario.photomap.trips;

import static eu.brisario.photomap.SettingsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.format.FormatUtils;
import app.preview.UserPeriod;
import app.store2.ObjectStore;
import app.track.DistanceStore;
import app.track.TrackPoint;

import eu.brisario.photomap.MainActivity;
import eu.brisario.photomap.PhotoMapService;
import eu.brisario.photomap.pro.R;

import folder.FolderItem;

import scanner.FolderListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TripsTest {

    /**
     * The Robolectric application, the context every store singleton is opened with.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Periods and adapter rows are built in UTC, so MAY1 plus whole days always falls on a day
     * boundary for them.
     */
    private final TimeZone utc = TimeZone.getTimeZone("UTC");
    /**
     * One hour in milliseconds; the trip bounds below are MAY1 plus multiples of it.
     */
    private static final long HOUR = 3600000L;
    private static final long MAY1 = 1714521600000L; // 2024-05-01 00:00 UTC

    /** A host that takes the diary taps of the trip list, as MainActivity does. */
    public static class Host extends android.app.Activity implements tripdata.TripMapListener {
        /**
         * Every range passed to showTimeRange, in call order, for the tests to inspect.
         */
        final List<app.time.TimeRange> shown = new ArrayList<>();

        @Override
        public void showTimeRange(app.time.TimeRange timeRange) {
            shown.add(timeRange);
        }
    }

    /**
     * Resetting both before and after keeps the trips, tracks and scan results of one test out of
     * the next, whichever runs first.
     */
    @Before
    @After
    public void resetStores() throws Exception {
        eu.brisario.photomap.ScanTest.resetStores();
    }

    /**
     * Creates and binds a holder as RecyclerView would, with a bare FrameLayout as parent, so a
     * row can be read and clicked without laying out a list; the view type comes from
     * getItemViewType, so the holder matches what the adapter binds at that position.
     */
    private static <VH extends RecyclerView.ViewHolder> VH bind(RecyclerView.Adapter<VH> adapter, int position) {
        VH holder = adapter.createViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    /**
     * A ClassCastException here means the id names a view that is not a TextView.
     */
    private static String text(RecyclerView.ViewHolder holder, int id) {
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    /** A JPEG taken at the EXIF time, local time in the zone it is read in. */
    public static void photo(File dir, String name, String time) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The tag is written after compressing because Bitmap.compress writes no EXIF;
        // saveAttributes rewrites the file in place.
        ExifInterface exif = new ExifInterface(file.getPath());
        // The value uses the EXIF form "yyyy:MM:dd HH:mm:ss" and carries no zone.
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, time);
        exif.saveAttributes();
    }

    /** Starts the service as the app does and waits until its first scan of the storage is done. */
    public static ServiceController<PhotoMapService> scanStorage() throws InterruptedException {
        // The listener is added before startCommand, so a scan that finishes during that command
        // is still counted.
        ServiceController<PhotoMapService> service = Robolectric.buildService(PhotoMapService.class).create();
        CountDownLatch scanned = new CountDownLatch(1);
        service.get().addListener(new FolderListener() {
            public void onFolderUpdated() { }
            public void onFolderScanned() { scanned.countDown(); }
            public void onFolderReady() { }
        });
        // Flags 0 and start id 1, as for the first start of the service.
        service.startCommand(0, 1);
        // Fails the test instead of hanging when no scan finishes within a minute.
        assertTrue(scanned.await(60, TimeUnit.SECONDS));
        // The caller must destroy the returned controller to stop the service.
        return service;
    }

    /**
     * A GPS fix with 5 m accuracy at the given time, wrapped as a TrackPoint.
     */
    private static TrackPoint point(long time, double lat, double lon) {
        Location location = new Location("gps");
        location.setTime(time);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        return new TrackPoint(location);
    }

    private static void pickDate(int year, int month, int day) {
        // Idling first lets the click's dialog be shown, so getLatestDialog returns it.
        ShadowLooper.idleMainLooper();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, so 4 is the fifth month and 3 the fourth.
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling again runs what the OK button posted, so the trip screen has taken the date
        // before the caller reads anything back.
        ShadowLooper.idleMainLooper();
    }

    /** The trip list as MainActivity shows it: the stored trips with their period folders. */
    private TripAdapter tripList(android.app.Activity host, ObjectStore store, boolean grouped) {
        // Reading and then releasing the database at once means each call sees the rows as stored
        // at that moment, including edits made by TripActivity.
        List<Trip> trips = TripDatabase.getInstance(app).getTrips();
        TripDatabase.release();
        List<UserPeriod> periods = new ArrayList<>();
        for (Trip trip : trips) {
            // Each trip becomes a named period over its date range in UTC, the form
            // buildUserFolders takes.
            periods.add(new UserPeriod(trip.getTitle(), trip.getDateRange(), utc));
        }
        List<FolderItem> folders = store.buildUserFolders(periods, false);
        return new TripAdapter(host, new Handler(Looper.getMainLooper()), store, trips, folders, utc,
                DistanceStore.getInstance(app), null, grouped, false);
    }

    @Test
    public void aTripMadeAndEditedShowsWithItsPhotosAndDistanceUntilDeleted() throws Exception {
        // External storage must report mounted for the DCIM folder to be written and scanned.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        // Both photos fall on the day after MAY1 and inside the trip made below, so its row counts
        // 2.
        photo(dir, "a.jpg", "2024:05:02 10:00:00");
        photo(dir, "b.jpg", "2024:05:02 11:00:00");
        ServiceController<PhotoMapService> service = scanStorage();
        long noon = 1714651200000L; // 2024-05-02 12:00 UTC
        // Two fixes ten minutes apart and 0.0108 degrees of latitude apart, about 1.2 km; the
        // expected text is computed with the same TrackPoint method, so the check does not rest on
        // that estimate.
        List<TrackPoint> points = List.of(point(noon, 48.1, 11.5), point(noon + 600000, 48.1108, 11.5));
        DistanceStore.getInstance(app).saveRecords(new ArrayList<>(points), false);
        ObjectStore store = ObjectStore.getInstance(app);
        // setup() takes the activity through create, start and resume, so its views exist.
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The diary, opened at the photos' day, names the trip made below once the trip screen closes.
        host.showTimeRange(new app.time.TimeRange(MAY1 + 24 * HOUR, MAY1 + 48 * HOUR));
        RecyclerView days = host.findViewById(R.id.recyclerView);
        await(() -> days.getAdapter() instanceof diary.DayListAdapter);

        // No trips yet: the grouped list offers one empty week; tapping it opens the trip screen.
        TripAdapter list = tripList(host, store, true);
        // With no trips the grouped list still has one row, the empty week, and clicking it starts
        // TripActivity for a new trip.
        assertEquals(1, list.getItemCount());
        bind(list, 0).itemView.performClick();
        // Robolectric records the started intent instead of launching it, so the test builds
        // TripActivity from it.
        Intent intent = shadowOf(host).getNextStartedActivity();
        ActivityController<TripActivity> controller = Robolectric.buildActivity(TripActivity.class, intent).setup();
        TripActivity activity = controller.get();

        // Tapping the title brings up the edit field; the BACK key's down and up events then close
        // it with the typed title kept.
        activity.findViewById(R.id.title).performClick();
        ((EditText) activity.findViewById(R.id.editText)).setText("Alps");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        activity.findViewById(R.id.fromDate).performClick();
        // Month index 4, day 1 is the day MAY1 stands for; with the end on day 3 the trip holds
        // the photos' day.
        pickDate(2024, 4, 1);
        activity.findViewById(R.id.toDate).performClick();
        pickDate(2024, 4, 3);
        // Hands the trip screen's OK result back to MainActivity so the diary can reload; the
        // await polls until the first day row names the trip.
        shadowOf(host).receiveResult(intent, Activity.RESULT_OK, null);
        await(() -> "Alps".equals(text(bind((diary.DayListAdapter) days.getAdapter(), 0), R.id.startTrip)));

        // Ungrouped, the list holds only the stored trip, with no margin or gap rows.
        list = tripList(host, store, false);
        assertEquals(1, list.getItemCount());
        RecyclerView.ViewHolder row = bind(list, 0);
        assertEquals("Alps", text(row, R.id.title));
        assertEquals("2", text(row, R.id.tripPhotos));
        // Formatting the stored points' total here keeps the check independent of how the
        // formatter rounds.
        assertEquals(FormatUtils.formatDistanceMetric(TrackPoint.totalDistanceMeters(points)), text(row, R.id.tripLocations));

        // Deleting asks for confirmation: the looper is idled so the dialog exists, then again so
        // the delete has run before the list is rebuilt.
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals(0, tripList(host, store, false).getItemCount());
        ObjectStore.release();
        service.destroy();
    }

    @Test
    public void theGroupedListFillsGapsAndTheTripScreenKeepsStartBeforeEnd() {
        TripDatabase db = TripDatabase.getInstance(app);
        // Alps runs from MAY1 + 10 h to + 66 h, 56 hours, which the row shows as "2 days 8 hours".
        db.insertTrip(MAY1 + 10 * HOUR, MAY1 + 66 * HOUR, "UTC", "Alps", "Three days up", "", 1L, false);
        // Lakes starts 30 seconds after Alps ends, under a minute, so no gap row comes between
        // them.
        db.insertTrip(MAY1 + 66 * HOUR + 30000, MAY1 + 96 * HOUR, "UTC", "Lakes", "", "", 1L, false);
        // Coast starts on day 9, five days after Lakes ends at + 96 h, so a gap row precedes it.
        db.insertTrip(MAY1 + 9 * 24 * HOUR, MAY1 + 11 * 24 * HOUR, "UTC", "Coast", "", "", 1L, false);
        TripDatabase.release();
        ObjectStore store = ObjectStore.getInstance(app);
        Host host = Robolectric.buildActivity(Host.class).setup().get();

        // A week before and after, and a new trip for each gap of a minute or more.
        TripAdapter list = tripList(host, store, true);
        // Rows: 0 margin week, 1 Alps, 2 Lakes, 3 gap, 4 Coast, 5 margin week.
        assertEquals(6, list.getItemCount());
        RecyclerView.ViewHolder margin = bind(list, 0);
        assertEquals(android.view.View.VISIBLE, margin.itemView.findViewById(R.id.add_trip).getVisibility());
        assertEquals(android.view.View.GONE, margin.itemView.findViewById(R.id.timePeriod).getVisibility());
        RecyclerView.ViewHolder alps = bind(list, 1);
        assertEquals("2 days 8 hours", text(alps, R.id.tripDuration));
        assertEquals("Three days up", text(alps, R.id.description));
        assertEquals("Coast", text(bind(list, 4), R.id.title));
        RecyclerView.ViewHolder gap = bind(list, 3);
        assertEquals(android.view.View.GONE, gap.itemView.findViewById(R.id.title).getVisibility());
        assertEquals(android.view.View.VISIBLE, gap.itemView.findViewById(R.id.timePeriod).getVisibility());
        // The diary button shows the diary from the start of the trip; a day finds its trip.
        alps.itemView.findViewById(R.id.diary).performClick();
        assertEquals(MAY1 + 10 * HOUR, host.shown.get(0).getStart());
        // The day from + 72 h to + 96 h lies inside Lakes (+ 66 h to + 96 h), which is row 2.
        assertEquals(2, list.indexOf(new app.time.TimeRange(MAY1 + 72 * HOUR, MAY1 + 96 * HOUR)));

        // An end before the start is refused.
        alps.itemView.performClick();
        TripActivity activity = Robolectric.buildActivity(TripActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        activity.findViewById(R.id.toDate).performClick();
        // Month index 3 is the month before MAY1's, so this end would fall before the trip's start
        // at MAY1 + 10 h.
        pickDate(2024, 3, 30);
        List<Trip> trips = TripDatabase.getInstance(app).getTrips();
        TripDatabase.release();
        // The test expects Alps first; its end is unchanged, so the earlier date was not saved.
        assertEquals(MAY1 + 66 * HOUR, trips.get(0).getDateRange().getEnd());
        ObjectStore.release();
    }
}
