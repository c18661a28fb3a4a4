/*
 * Drives the settings screen, the home-screen widget and the time-zone scan in Robolectric, acting
 * as the user does. Each test builds SettingsActivity, fetches its preference fragment through
 * open and taps rows through click. The click idles the main looper, so the resulting intent,
 * dialog, toast or alarm can be read from Robolectric's shadows at once. Work the screen hands to
 * background threads is waited for with await, which polls a condition while running what those
 * threads post back. The stores are shared instances obtained through getInstance, so tests seed
 * them before the activity starts and release or empty them afterwards.
 */
package eu.brisario.photomap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.store2.ObjectStore;
import app.track.DistanceStore;
import app.track.TrackPoint;

import com.sun.net.httpserver.HttpServer;

import eu.brisario.photomap.cloud.DropboxActivity;
import eu.brisario.photomap.cloud.GoogleDriveActivity;
import eu.brisario.photomap.diary.AlarmReceiver;
import eu.brisario.photomap.diary.DiaryDatabase;
import eu.brisario.photomap.pro.R;
import eu.brisario.photomap.trips.TripDatabase;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import tiles.TileProviders;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The Robolectric application of the current test; its shared preferences, cache directory and
     * started-activity record are what the assertions read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Waits for the screen's worker threads, running what they post to the main thread. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 200 times with 50 ms sleeps, about ten seconds in all. Idling the main
        // looper after each sleep runs the callbacks the workers posted; without it, a summary set
        // on the main thread would never change.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Checks once more after the loop, so a timeout fails the test instead of returning
        // silently.
        assertTrue(done.getAsBoolean());
    }

    /** Taps the preference's row in the fragment's list, as the user does. */
    public static void click(PreferenceFragment fragment, String key) {
        // The row index is looked up rather than assumed, matching by reference against the
        // fragment's own Preference instance. A key findPreference does not know gives null, which
        // never equals an item.
        Preference preference = fragment.findPreference(key);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                // performItemClick goes through the list's item-click path, the same one a real
                // tap takes, so the preference's own click handling runs.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                // Idling delivers what the click posted, such as a dialog or a started activity,
                // before the caller inspects it.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Reached when the key has no row in the list, so a missing or hidden entry fails loudly
        // instead of clicking nothing.
        throw new AssertionError("no row for " + key);
    }

    /** The object store and the track store outlive a test, so a test that reads them empties them. */
    public static void emptyStores(Context context) throws IOException {
        // Clears both tables of the object store through its writable database, then releases the
        // instance so the next getInstance opens it afresh.
        ObjectStore store = ObjectStore.getInstance(context);
        store.getWritableDatabase().delete("objects", null, null);
        store.getWritableDatabase().delete("timezones", null, null);
        ObjectStore.release();
        DistanceStore tracks = DistanceStore.getInstance(context);
        // Removes the track records from time 0 up to the current moment.
        tracks.removeRecords(tracks.readRange(0, System.currentTimeMillis()));
    }

    public static PreferenceFragment open(Activity activity) {
        // The cast assumes the fragment in fragmentContainer is a PreferenceFragment, which holds
        // for SettingsActivity.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @Test
    public void settingsEntriesOpenTheirScreens() {
        // setup() runs create, start and resume, so the fragment's list and its rows exist before
        // click is called.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Settings", activity.getSupportActionBar().getTitle().toString());
        PreferenceFragment settings = open(activity);
        // Each pair is a preference key and the activity class its tap must start.
        Object[][] entries = {{"pref_media_directories", LocalDirsActivity.class},
                {"pref_network_media_directories", NetworkDrivesActivity.class},
                {"pref_ftp_servers", FTPServersActivity.class},
                {"pref_enable_write_access", UriPermissionsActivity.class},
                {"pref_dropbox", DropboxActivity.class}, {"pref_google_drive", GoogleDriveActivity.class}};
        for (Object[] entry : entries) {
            click(settings, (String) entry[0]);
            // getNextStartedActivity consumes the recorded intent, so each pass checks only the
            // activity started by its own click.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(((Class<?>) entry[1]).getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void widgetButtonsOpenMainActivityOnTheirAction() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget inflates the widget layout through the provider, and getViewFor returns
        // that view, so a button click fires the intent the provider attached.
        int id = widgets.createWidget(PhotoMapWidgetProvider.class, R.layout.appwidget_photomap);
        View view = widgets.getViewFor(id);
        int[] buttons = {R.id.last, R.id.diary, R.id.calendar, R.id.trips, R.id.surroundings};
        // buttons[i] and actions[i] pair up: the button at index i must start MainActivity with
        // the action at the same index.
        String[] actions = {"last", "diary", "calendar", "trips", "surroundings"};
        for (int i = 0; i < buttons.length; i++) {
            view.findViewById(buttons[i]).performClick();
            // The widget's intents are started from the application rather than an activity, so
            // the application shadow records them.
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(actions[i], started.getAction());
        }
    }

    /** Sets a time in the picker the entry opens and confirms it. */
    private static void pickTime(PreferenceFragment settings, String key, int hour, int minute) {
        click(settings, key);
        // The latest dialog is the picker the click opened; updateTime sets hour and minute as the
        // user's scrolling would.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        // Confirming with the positive button runs the picker's time-set callback, after which the
        // summary and the alarm are checked.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void remindersScheduleDailyAlarmsAndTheirSwitchesCancelThem() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment settings = open(activity);
        // The shadow records each alarm set, with its trigger time, interval and pending intent.
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));

        pickTime(settings, "pref_key_notification_time", 7, 5);
        // Hour 7 and minute 5 come back as "7:05": the hour without a leading zero, the minutes
        // with two digits.
        assertEquals("7:05", settings.findPreference("pref_key_notification_time").getSummary());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The trigger is read back in the default time zone, so it must fall at 7:05 local time,
        // no more than one day ahead and not in the past; one second of slack covers the time the
        // test itself takes.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, at.get(Calendar.MINUTE));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() - 1000);
        assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);

        pickTime(settings, "pref_key_notification_time_look_back", 12, 30);
        assertEquals("12:30", settings.findPreference("pref_key_notification_time_look_back").getSummary());
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        // The two alarms come in no fixed order; the daily reminder carries no action, so when the
        // first has none the look-back alarm is the second.
        Intent lookBack = shadowOf(scheduled.get(0).operation).getSavedIntent();
        if (lookBack.getAction() == null)
            lookBack = shadowOf(scheduled.get(1).operation).getSavedIntent();
        assertEquals(PhotoMapService.class.getName(), lookBack.getComponent().getClassName());
        assertEquals("lookback", lookBack.getAction());

        // The switches: off cancels each alarm, on schedules it again at the stored time.
        click(settings, "pref_key_daily_reminder");
        // Both switches must be turned off; one alone would leave the other alarm scheduled.
        click(settings, "pref_key_daily_reminder_look_back");
        assertEquals(0, alarms.getScheduledAlarms().size());
        click(settings, "pref_key_daily_reminder");
        // Switching back on reuses the stored 7:05 without reopening the picker.
        at.setTimeInMillis(alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void unitsFollowTheLocaleUntilSetAndRescanClearsRefreshTimes() {
        // The default locale is global to the JVM, so it is restored in finally for the tests that
        // follow.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.US);
            PreferenceFragment settings = open(Robolectric.buildActivity(SettingsActivity.class).setup().get());
            // With no stored value, miles start checked under Locale.US.
            assertTrue(((CheckBoxPreference) settings.findPreference("pref_key_miles")).isChecked());
            // The tap turns miles off and stores false.
            click(settings, "pref_key_miles");
            Locale.setDefault(Locale.UK);
            settings = open(Robolectric.buildActivity(SettingsActivity.class).setup().get());
            // The screen rebuilt under Locale.UK shows the stored false.
            assertFalse(((CheckBoxPreference) settings.findPreference("pref_key_miles")).isChecked());
            // Removing the key sends the checkbox back to its locale default, which under
            // Locale.UK is unchecked.
            PreferenceManager.getDefaultSharedPreferences(app).edit().remove("pref_key_miles").commit();
            settings = open(Robolectric.buildActivity(SettingsActivity.class).setup().get());
            assertFalse(((CheckBoxPreference) settings.findPreference("pref_key_miles")).isChecked());

            ObjectStore store = ObjectStore.getInstance(app);
            // One photo row is stored so the rescan has a refresh time to reset.
            store.storePhotoInfo(PhotoMapService.DEVICE, "file:///sdcard/a.jpg", "a", new Date(), false, false, null);
            click(settings, "pref_rescan");
            assertEquals(app.getString(R.string.message_rescan), ShadowToast.getTextOfLatestToast());
            Cursor times = store.getReadableDatabase().rawQuery("SELECT refresh_time FROM objects", null);
            assertTrue(times.moveToFirst());
            // After the rescan, the stored row's refresh_time must be Long.MIN_VALUE.
            assertEquals(Long.MIN_VALUE, times.getLong(0));
            times.close();
            // Released so the next test opens the store afresh.
            ObjectStore.release();
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void diaryExportWritesEachDayAsText() throws Exception {
        DiaryDatabase.getInstance(app).saveEntry("2024-05-01", "Walked to the lake", 1L, false);
        // The diary is released before the activity starts, so the screen opens its own instance
        // and finds the saved entry.
        DiaryDatabase.release();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(open(activity), "pref_key_diary_export_txt");
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        // The proposed document name is today's date in yyyy-MM-dd form followed by .txt.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt",
                picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        File out = new File(app.getCacheDir(), "diary.txt");
        // The result hands back a file Uri under the cache directory, and the export then writes
        // to it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        // The file is written off the main thread; the first wait sees it grow, the second its
        // full text.
        await(() -> out.length() > 0);
        // new Date(124, 4, 1) uses the deprecated offsets, year minus 1900 and a zero-based month,
        // so it names the same day as the saved entry's key.
        String date = android.text.format.DateFormat.getLongDateFormat(app).format(new Date(124, 4, 1));
        // The text is one line with the long-format date, then one with the entry text, each
        // ending in a newline.
        await(() -> readText(out).equals(date + "\nWalked to the lake\n"));
    }

    private static String readText(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (Exception e) {
            // Any read failure, such as a file not yet created, yields the empty string so await
            // keeps polling.
            return "";
        }
    }

    /** Sets the value in the entry's dialog and confirms it. */
    private static void enter(PreferenceFragment settings, String key, String value) {
        // The text is set on the preference's own EditText, which its dialog shows, and the latest
        // dialog's positive button commits it.
        click(settings, key);
        ((EditTextPreference) settings.findPreference(key)).getEditText().setText(value);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tileCacheShowsItsTilesAndIsClearedAndTrimmed() throws Exception {
        // Port 0 lets the system pick a free loopback port. Each request gets status 200 and 1000
        // zero bytes, so each tile fetched is 1000 bytes.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 1000);
            exchange.getResponseBody().write(new byte[1000]);
            exchange.close();
        });
        server.start();
        // The tile provider builds its addresses from this property, so the fetches below reach
        // the local server.
        System.setProperty("photomap.tiles.url", "http://localhost:" + server.getAddress().getPort());
        try {
            // The cache is emptied first, so after two fetches the summary counts exactly two
            // tiles.
            TileProviders.get("OSM").clearCache();
            TileProviders.create("OSM").getTile(0, 0, 1);
            TileProviders.create("OSM").getTile(1, 0, 1);
            SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            PreferenceFragment settings = open(activity);
            Preference clear = settings.findPreference("pref_osm_clear_cache");
            // Two tiles of 1000 bytes are 2000 bytes, shown as 0.0 MB. The summary is filled in
            // the background, hence await, and only its start is checked.
            await(() -> String.valueOf(clear.getSummary()).startsWith("0.0 MB | Tiles: 2, \u2300"));
            // With no stored limit, the maximum size shows 50 MB.
            assertEquals("50 MB", settings.findPreference("pref_osm_max_cache_size").getSummary());

            click(settings, "pref_osm_clear_cache");
            // Clearing deletes the files in the background; once none are left, the summary
            // becomes empty.
            await(() -> TileProviders.get("OSM").getStats().getFileCount() == 0);
            await(() -> "".equals(String.valueOf(clear.getSummary())));

            // One tile is fetched again so a later trim has something to remove.
            TileProviders.create("OSM").getTile(1, 1, 1);
            // 2000 is refused: a toast appears, the stored limit stays "50" and the cached tile is
            // kept.
            enter(settings, "pref_osm_max_cache_size", "2000");
            assertEquals(app.getString(R.string.message_out_of_scope), ShadowToast.getTextOfLatestToast());
            assertEquals("50", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_osm_max_cache_size", null));
            assertEquals(1, TileProviders.get("OSM").getStats().getFileCount());
            // A limit of 0 is accepted, shown as "0 MB", and trims the cache until no file is
            // left.
            enter(settings, "pref_osm_max_cache_size", "0");
            assertEquals("0 MB", settings.findPreference("pref_osm_max_cache_size").getSummary());
            await(() -> TileProviders.get("OSM").getStats().getFileCount() == 0);
        } finally {
            // The property and the server are undone even when an assertion fails, so later tests
            // fetch tiles normally.
            System.clearProperty("photomap.tiles.url");
            server.stop(0);
        }
    }

    private static TrackPoint point(String time, double latitude, double longitude) throws Exception {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Times are parsed as UTC, so each point is the same instant whatever the JVM's zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Location location = new Location("gps");
        location.setTime(format.parse(time).getTime());
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return new TrackPoint(location);
    }

    @Test
    public void detectTimeZonesStoresTheZoneOfEachDayAndTrip() throws Exception {
        // The service is created and started, and its binder is registered for bindService, so the
        // settings screen's binding to PhotoMapService reaches this instance.
        PhotoMapService service = Robolectric.buildService(PhotoMapService.class).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PhotoMapService.class),
                service.onBind(new Intent(app, PhotoMapService.class)));
        // Tokyo on 1 May, Tokyo and Berlin on 2 May; a trip over the Tokyo day.
        emptyStores(app);
        DistanceStore.getInstance(app).saveRecords(Arrays.asList(point("2024-05-01 01:00", 35.68, 139.69),
                point("2024-05-01 05:00", 35.70, 139.75), point("2024-05-02 01:00", 35.68, 139.69),
                point("2024-05-02 12:00", 52.52, 13.40)), true);
        // The trip covers the first twelve UTC hours of the first day, which hold only the two
        // Tokyo points.
        long from = point("2024-05-01 00:00", 0, 0).getTime();
        long to = point("2024-05-01 12:00", 0, 0).getTime();
        TripDatabase.getInstance(app).insertTrip(from, to, null, "Tokyo", "", "", 1L, false);
        TripDatabase.release();

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Idling lets the screen finish what it posted while starting, including the binding,
        // before the click.
        ShadowLooper.idleMainLooper();
        click(open(activity), "pref_detect_time_zones");
        // The scan time is stored at once, before the background work ends.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).contains("lastTimeZonesScan"));
        // tripZone reopens and releases the trip database on every poll, so each check reads the
        // current row.
        await(() -> "Asia/Tokyo".equals(tripZone()));
        ObjectStore store = ObjectStore.getInstance(app);
        // The day with only Tokyo points gets Asia/Tokyo; the day with points in two zones gets
        // none.
        assertEquals("Asia/Tokyo", store.getTimezone("2024-05-01"));
        assertEquals(null, store.getTimezone("2024-05-02"));
        ObjectStore.release();
    }

    private String tripZone() {
        try {
            return TripDatabase.getInstance(app).getTrips().get(0).getTimeZoneId();
        } finally {
            // Released in finally, so each poll opens the database afresh and no instance is held
            // after the test.
            TripDatabase.release();
        }
    }
}
