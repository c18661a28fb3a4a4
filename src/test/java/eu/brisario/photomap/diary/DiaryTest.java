/*
 * Checks the diary features in a Robolectric app. These are day texts written in DayActivity and
 * listed by DayListAdapter, trip names per calendar day, the two daily reminders and the screens
 * their notifications open, and importing diary and trip backups. resetStores runs before and
 * after every test, so each one starts from empty stores. calendar builds the adapter from the
 * diary database and the ObjectStore, and bind renders a single row so its views can be asserted.
 * Imports run either through ImportDialog or through the import screens, and the tests wait for
 * them by polling the main looper.
 */
package eu.brisario.photomap.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.backup.SettingsFragment;
import app.store2.ObjectStore;
import app.time.TimeRange;
import app.track.DistanceStore;
import app.util.AppPreferences;

import diary.DayCursor;
import diary.DayListAdapter;

import eu.brisario.photomap.FileListAdapter;
import eu.brisario.photomap.MainActivity;
import eu.brisario.photomap.PhotoMapService;
import eu.brisario.photomap.pro.R;
import eu.brisario.photomap.trips.ImportTripsActivity;
import eu.brisario.photomap.trips.Trip;
import eu.brisario.photomap.trips.TripDatabase;
import eu.brisario.photomap.trips.TripsTest;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DiaryTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Calendar days are cut in UTC, which is why the may16 offsets below fall on whole days.
     */
    private final TimeZone utc = TimeZone.getTimeZone("UTC");

    /** A host that takes the trip taps of the calendar, as MainActivity does. */
    public static class Host extends Activity implements diary.TripSelectListener {
        /**
         * Every time range the calendar reports on a trip tap, in order.
         */
        final List<TimeRange> selected = new ArrayList<>();

        @Override
        public void onTripSelected(TimeRange timeRange) {
            selected.add(timeRange);
        }
    }

    /**
     * Runs both before and after each test through the shared helper, so no entries come in from,
     * or are left for, other tests.
     */
    @Before
    @After
    public void resetStores() throws Exception {
        eu.brisario.photomap.ScanTest.resetStores();
    }

    /** The calendar as MainActivity builds it: the diary texts and the day folders of the store. */
    private DayListAdapter calendar(Activity host, int mode, boolean summary, List<Trip> trips) {
        // Maps each day string to its text. The diary database is released before the ObjectStore
        // is taken.
        Map<String, String> days = new HashMap<>();
        DiaryDatabase db = DiaryDatabase.getInstance(app);
        try (DayCursor cursor = db.queryAll()) {
            while (cursor.moveToNext()) {
                days.put(cursor.getDay(), cursor.getText());
            }
        }
        DiaryDatabase.release();
        ObjectStore store = ObjectStore.getInstance(app);
        // trips may be null, as in the diary-list test, which shows no trips.
        DayListAdapter adapter = new DayListAdapter(host, new Handler(Looper.getMainLooper()), store, days,
                store.buildItemsFor(14, false, utc), mode, utc, trips, DistanceStore.getInstance(app), null, summary, false);
        ObjectStore.release();
        return adapter;
    }

    private static RecyclerView.ViewHolder bind(RecyclerView.Adapter adapter, int position) {
        // Uses view type 0 and a throwaway parent; the holder is bound at once, so its views show
        // that row.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    private static TextView view(RecyclerView.ViewHolder holder, int id) {
        return holder.itemView.findViewById(id);
    }

    private static void pressBack(Activity activity) {
        // Sends down and then up, as a real key press does. Idling afterwards runs any work the
        // activity posted in response.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aDaysTextIsSavedReadBackAndListedInTheCalendar() {
        // An empty day opens in the editor; closing the editor saves the text.
        Intent intent = new Intent(app, DayActivity.class).putExtra("day", "2024-05-17");
        ActivityController<DayActivity> controller = Robolectric.buildActivity(DayActivity.class, intent).setup();
        DayActivity activity = controller.get();
        EditText editText = activity.findViewById(R.id.editText);
        assertEquals(View.VISIBLE, editText.getVisibility());
        editText.setText("Hiking on the Schneeberg");
        pressBack(activity);
        controller.pause().stop().destroy();

        // A new activity on the same intent must read the text back from storage. It shows it
        // read-only, with the editor hidden.
        controller = Robolectric.buildActivity(DayActivity.class, intent).setup();
        activity = controller.get();
        assertEquals("Hiking on the Schneeberg", ((TextView) activity.findViewById(R.id.text)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.editText).getVisibility());
        controller.pause().stop().destroy();

        // The diary list (mode 10): the saved day, then today with the prompt to summarize it.
        DayListAdapter adapter = calendar(Robolectric.buildActivity(MainActivity.class).setup().get(), 10, false, null);
        // Two rows: 2024-05-17 and today.
        assertEquals(2, adapter.getItemCount());
        RecyclerView.ViewHolder row = bind(adapter, 0);
        assertEquals("Hiking on the Schneeberg", view(row, R.id.text).getText().toString());
        assertEquals("17", view(row, R.id.day).getText().toString());
        assertEquals("2024", view(row, R.id.year).getText().toString());
        assertEquals(app.getString(R.string.message_summarize_your_day), view(bind(adapter, 1), R.id.text).getText().toString());
    }

    @Test
    public void theCalendarNamesTripsPerDayAndCountsEveryDayInSummaryMode() {
        DiaryDatabase db = DiaryDatabase.getInstance(app);
        db.saveEntry("2024-05-16", "Off to the Alps", 1L, false);
        db.saveEntry("2024-05-18", "Back home", 1L, false);
        DiaryDatabase.release();
        long may16 = 1715817600000L; // 2024-05-16 00:00 UTC
        long hour = 3600000L;
        TripDatabase trips = TripDatabase.getInstance(app);
        // The trip runs from 2024-05-16 18:00 to 2024-05-18 10:00 UTC, so it starts on the 16th,
        // covers the 17th and ends on the 18th.
        trips.insertTrip(may16 + 18 * hour, may16 + 58 * hour, "UTC", "Alps", "", "", 1L, false);
        List<Trip> tripList = trips.getTrips();
        TripDatabase.release();
        Host host = Robolectric.buildActivity(Host.class).setup().get();

        // A trip that starts in the day, or covers all of it, is named as starting; one that ends
        // in the day as continuing.
        DayListAdapter adapter = calendar(host, 14, false, tripList);
        // Outside summary mode only the two days with text get rows: the 16th and the 18th.
        assertEquals(2, adapter.getItemCount());
        RecyclerView.ViewHolder first = bind(adapter, 0);
        assertEquals("Alps", view(first, R.id.startTrip).getText().toString());
        assertEquals(View.GONE, view(first, R.id.endTrip).getVisibility());
        RecyclerView.ViewHolder last = bind(adapter, 1);
        assertEquals(View.GONE, view(last, R.id.startTrip).getVisibility());
        assertEquals("Alps", view(last, R.id.endTrip).getText().toString());
        view(last, R.id.endTrip).performClick();
        // The reported range starts at the tapped day's midnight, 2024-05-18 00:00 (may16 + 48 h),
        // not at the trip's 18:00 start.
        assertEquals(may16 + 48 * hour, host.selected.get(0).getStart());

        // Summary mode has a row for every day, at least a year of them; the day between has
        // no text and covers the trip.
        adapter = calendar(host, 14, true, tripList);
        assertEquals(365, adapter.getItemCount());
        // Index 1 is the 17th, right after the 16th at index 0.
        RecyclerView.ViewHolder between = bind(adapter, 1);
        assertEquals("17", view(between, R.id.day).getText().toString());
        assertEquals(View.GONE, view(between, R.id.text).getVisibility());
        assertEquals("Alps", view(between, R.id.startTrip).getText().toString());
        // 02:00 to 12:00 on the 18th falls in the row of the 18th, index 2.
        assertEquals(2, adapter.indexOf(new TimeRange(may16 + 50 * hour, may16 + 60 * hour)));
    }

    @Test
    public void theRemindersOpenTheDiaryAndTheCalendar() throws Exception {
        // Both reminders schedule an alarm. The loop tells them apart by action and treats any
        // alarm that is not lookback as the diary alarm.
        SettingsFragment.scheduleDailyReminder(app);
        SettingsFragment.scheduleLookBackReminder(app);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent diaryAlarm = null;
        Intent lookBackAlarm = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Each alarm repeats once a day.
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            if ("lookback".equals(fired.getAction())) {
                lookBackAlarm = fired;
            } else {
                diaryAlarm = fired;
            }
        }

        // The diary reminder opens the diary.
        assertEquals(AlarmReceiver.class.getName(), diaryAlarm.getComponent().getClassName());
        new AlarmReceiver().onReceive(app, diaryAlarm);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The diary reminder's notification is posted under this id.
        Notification notification = shadowOf(notifications).getNotification(111111);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // Starting the activity with the notification's intent must land MainActivity on the
        // diary.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertEquals(app.getString(R.string.drawer_diary), main.getTitle().toString());

        // The look-back alarm goes to PhotoMapService, which shows the look-back reminder: nothing
        // while no earlier year has photos of this day, else their count, opening the calendar.
        assertEquals(PhotoMapService.class.getName(), lookBackAlarm.getComponent().getClassName());
        LookBackReminder.show(app);
        // With no photos stored yet, no look-back notification is posted.
        assertEquals(null, shadowOf(notifications).getNotification(LookBackReminder.NOTIFICATION_ID));
        // The same date four years back, in the app's time zone, so the photo is taken on this day
        // of an earlier year.
        Calendar day = Calendar.getInstance(AppPreferences.getTimeZone(PreferenceManager.getDefaultSharedPreferences(app)));
        day.add(Calendar.YEAR, -4);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TripsTest.photo(new File(Environment.getExternalStorageDirectory(), "DCIM"), "then.jpg",
                String.format(Locale.US, "%tY:%<tm:%<td 12:00:00", day));
        // Scans storage so the photo reaches the store; the returned service is destroyed at the
        // end.
        ServiceController<PhotoMapService> service = TripsTest.scanStorage();
        LookBackReminder.show(app);
        notification = shadowOf(notifications).getNotification(LookBackReminder.NOTIFICATION_ID);
        // The text for a count of one photo.
        assertEquals(app.getResources().getQuantityString(R.plurals.message_look_back, 1, 1),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        open = shadowOf(notification.contentIntent).getSavedIntent();
        main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertEquals(app.getString(R.string.drawer_calendar), main.getTitle().toString());
        service.destroy();
    }

    /** Waits for the background scan of an import screen, which walks every storage root. */
    private static void awaitScan(Activity activity) throws InterruptedException {
        // Polls up to 1800 times at 100 ms, about three minutes, while the progress bar shows; the
        // assert fails if it never hides.
        View progress = activity.findViewById(R.id.progressBar);
        for (int i = 0; i < 1800 && progress.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(View.GONE, progress.getVisibility());
    }

    /** Picks the file in the list of found backups, imports it and waits until the screen closes. */
    private static String importFile(Activity activity, File file) throws Exception {
        awaitScan(activity);
        ListView list = activity.findViewById(android.R.id.list);
        FileListAdapter adapter = (FileListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matched on the canonical path, as the adapter lists files; every other found file
            // stays unselected.
            if (adapter.getItem(i).equals(file.getCanonicalPath())) {
                adapter.getView(i, null, list).performClick();
            }
        }
        assertEquals(List.of(file.getCanonicalPath()), adapter.getSelectedFiles());
        activity.findViewById(R.id.buttonImport).performClick();
        // Waits up to 200 turns of 50 ms, about ten seconds, for the import to finish the screen.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(activity.isFinishing());
        // The latest toast carries the import's result message.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void anImportKeepsNewerEntriesAndReportsAForeignFile() throws Exception {
        // Both files live in app storage; b.diary holds a trips export under a diary name.
        File backup = new File(app.getFilesDir(), "a.diary");
        File foreign = new File(app.getFilesDir(), "b.diary");
        DiaryDatabase diary = DiaryDatabase.getInstance(app);
        // Both entries carry time 1000 in the backup.
        diary.saveEntry("2024-05-16", "backed up", 1000L, false);
        diary.saveEntry("2024-05-17", "backed up", 1000L, false);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(backup))) {
            diary.exportData(out);
        }
        // After the export, the 16th is edited at 5000, which is newer than the backup, and the
        // 17th at 500, which is older. The import must keep the 16th and replace the 17th, as
        // asserted below.
        diary.saveEntry("2024-05-16", "edited later", 5000L, false);
        diary.saveEntry("2024-05-17", "edited before", 500L, false);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(foreign))) {
            TripDatabase.getInstance(app).exportTrips(out);
            TripDatabase.release();
        }
        DiaryDatabase.release();

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ImportDialog.newInstance(List.of(backup.getPath(), foreign.getPath())).show(host.getFragmentManager(), "import");
        // Waits up to about ten seconds for the dialog's toast.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // The message names the failing file and the kind of content found in it.
        assertEquals(app.getString(R.string.message_import_failed, "b.diary", "Unknown content: PhotoMap Trips"),
                ShadowToast.getTextOfLatestToast());
        diary = DiaryDatabase.getInstance(app);
        try (DayCursor cursor = diary.queryAll()) {
            // queryAll returns the 16th first, then the 17th.
            cursor.moveToNext();
            assertEquals("edited later", cursor.getText());
            cursor.moveToNext();
            assertEquals("backed up", cursor.getText());
        }
        DiaryDatabase.release();
    }

    @Test
    public void diaryAndTripsBackupsImportBack() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "Backup");
        dir.mkdirs();
        File diaryFile = new File(dir, "2024-06-01.diary");
        File tripsFile = new File(dir, "2024-06-01.trips");
        DiaryDatabase diary = DiaryDatabase.getInstance(app);
        diary.saveEntry("2024-05-17", "Hiking", 1000L, false);
        TripDatabase trips = TripDatabase.getInstance(app);
        // The trip has a time zone and both descriptions, so the restore of these fields can be
        // checked.
        trips.insertTrip(1000L, 2000L, "Europe/Vienna", "Alps", "short", "long", 1000L, false);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(diaryFile))) {
            diary.exportData(out);
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tripsFile))) {
            trips.exportTrips(out);
        }
        // Both entries are removed again, so only the imports can bring them back.
        diary.deleteDay("2024-05-17");
        trips.deleteTrip(1000L, 2000L);
        DiaryDatabase.release();
        TripDatabase.release();

        assertEquals(app.getString(R.string.message_files_imported, 1, 1),
                importFile(Robolectric.buildActivity(ImportDiaryActivity.class).setup().get(), diaryFile));
        // The trip import's toast is not checked.
        importFile(Robolectric.buildActivity(ImportTripsActivity.class).setup().get(), tripsFile);

        diary = DiaryDatabase.getInstance(app);
        try (DayCursor cursor = diary.queryDay("2024-05-17")) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Hiking", cursor.getText());
        }
        DiaryDatabase.release();
        List<Trip> restored = TripDatabase.getInstance(app).getTrips();
        TripDatabase.release();
        assertEquals(1, restored.size());
        assertEquals("Alps", restored.get(0).getTitle());
        // The time zone and the time range must come back unchanged.
        assertEquals("Europe/Vienna", restored.get(0).getTimeZoneId());
        assertEquals(new TimeRange(1000L, 2000L), restored.get(0).getDateRange());
    }
}
