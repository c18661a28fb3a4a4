/*
 * Drives location logging end to end under Robolectric: the settings screen in
 * ImportGeoFilesActivity, DranoVioService and its foreground notification, night-mode alarms, the
 * permission prompt, GPX and KML import and export, and two home screen widgets. Most tests go
 * through openSettings, which binds and starts the service and hands back the settings fragment.
 * They then act through click and pick as a user would. Results are read back from DistanceStore,
 * TripDatabase, the default preferences and the shadow system services. The DistanceStore
 * singleton is cleared before and after each test, and the import and export tests poll with short
 * sleeps for a notification or a finished file.
 */
package eu.brisario.photomap.dranovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.dranovio.settings.DranoVioSettingsFragment;
import app.track.DistanceStore;
import app.track.TrackPoint;
import eu.brisario.photomap.pro.R;
import eu.brisario.photomap.trips.Trip;
import eu.brisario.photomap.trips.TripDatabase;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class DranoVioTest {

    /** 2024-05-01 10:00:00 UTC, whole seconds so that GPX and KML keep every time exactly. */
    private static final long T = 1714557600000L;

    /**
     * The Robolectric application; each test reads its system services and preferences through it.
     */
    private Application app;
    private SharedPreferences prefs;
    /**
     * Set by openSettings; tests reuse it to deliver further start commands to the same service
     * instance and to read its foreground notification.
     */
    private ServiceController<DranoVioService> serviceController;
    /**
     * Set by openSettings; gives the activity for fragment lookups, started-activity checks,
     * permission requests and isFinishing.
     */
    private ActivityController<ImportGeoFilesActivity> screen;
    /**
     * The fragment found in R.id.container once the service has connected; it is null until
     * openSettings has run.
     */
    private DranoVioSettingsFragment settings;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Runs before any test code touches DistanceStore, so no test can see an instance left
        // over from an earlier one.
        resetStore();
    }

    @After
    public void tearDown() throws Exception {
        // Repeated after the test so that the next test class does not inherit this test's store
        // either.
        resetStore();
    }

    /** DistanceStore is a process-wide singleton; each test gets one on its own files. */
    private static void resetStore() throws Exception {
        // Reflection is the only route here because the field is private; clearing it drops the
        // instance an earlier caller left behind.
        Field instance = DistanceStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static void idle() {
        // Robolectric's main looper only runs posted work when asked, so each user action is
        // followed by this to let handlers, broadcasts and fragment transactions finish.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the logging settings the way the notification, the clock widget and the drawer do:
     * the screen starts and binds DranoVioService, and shows its settings once it is connected.
     */
    private void openSettings(Intent intent) {
        Intent serviceIntent = new Intent(app, DranoVioService.class);
        // The service is created before the activity so that a real binder exists when the screen
        // binds.
        serviceController = Robolectric.buildService(DranoVioService.class, serviceIntent).create();
        // Tells the shadow application which binder to return to bindService, so the activity's
        // connection callback receives this service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DranoVioService.class), serviceController.get().onBind(serviceIntent));
        screen = Robolectric.buildActivity(ImportGeoFilesActivity.class, intent).setup();
        // Robolectric records startService calls but does not run them, so the test takes the
        // recorded intent and checks that it targets DranoVioService.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DranoVioService.class.getName(), started.getComponent().getClassName());
        // Delivers that intent as the service's first start command; without this step the service
        // would be bound but never started.
        serviceController.withIntent(started).startCommand(0, 1);
        idle();
        // The fragment only exists after the connection callback has run on the idled looper,
        // which is why this lookup comes after idle.
        settings = (DranoVioSettingsFragment) screen.get().getFragmentManager().findFragmentById(R.id.container);
        assertNotNull(settings);
        // A second idle lets the fragment finish creating its views, which click needs for the
        // list.
        idle();
    }

    private void openSettings() {
        // Without the showDetails extra the screen shows only the quick settings, as the
        // notification and widget open it.
        openSettings(new Intent(app, ImportGeoFilesActivity.class));
    }

    /** Clicks a row of a settings screen as the user does. */
    private static void click(PreferenceFragment fragment, String key) {
        // findPreference returns null for a row the screen leaves out, and then no adapter item
        // can match.
        Preference preference = fragment.findPreference(key);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matches by identity, so the row clicked is the very Preference object that the
            // fragment holds for this key.
            if (adapter.getItem(i) == preference) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        // Reached when the key is missing or not shown, for example a detail row on the quick
        // screen.
        throw new AssertionError("no row " + key);
    }

    private static void grantLocation() {
        // Fine, coarse and background location are all granted together; tests that need the
        // prompt skip this call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    private static Location fix(String provider, long time, float accuracy) {
        Location location = new Location(provider);
        // Latitude moves by one ten-millionth of a degree per millisecond after T, so every fix
        // has its own place; T + 60000 gives 48.106.
        location.setLatitude(48.1 + (time - T) / 1e7);
        location.setLongitude(11.5);
        location.setTime(time);
        location.setAccuracy(accuracy);
        // Stamped with the current device clock; feed stamps it again after advancing time.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** Feeds a fix through the platform's location manager, an hour of device time later. */
    private void feed(Location location) {
        // Advances the looper clock, and with it SystemClock, by one hour before each fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        // Restamps the fix after the clock jump so that its elapsed realtime matches the new
        // device time.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        idle();
    }

    private List<Long> storedTimes() throws IOException {
        List<Long> times = new ArrayList<>();
        // Reads one day either side of T, which covers every fix the logging test feeds.
        for (TrackPoint p : DistanceStore.getInstance(app).readRange(T - 86400000L, T + 86400000L)) {
            times.add(p.getTime());
        }
        return times;
    }

    @Test
    public void loggingSwitchedOnInTheSettingsStoresTheFixesThatPassItsFilters() throws Exception {
        // Granting first means switching logging on starts providers directly instead of showing
        // the permission dialog.
        grantLocation();
        openSettings();
        // The quick settings (notification, widget) leave out the detailed rows.
        assertNull(settings.findPreference("pref_key_geo_logging_interval"));
        // Clicking the switch starts logging and moves the service to the foreground with its
        // notification.
        click(settings, "pref_key_geo_logging");

        DranoVioService service = serviceController.get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification id and text are those the service is expected to post; the text marks
        // GPS as running with a check mark.
        assertEquals(84377, shadowOf(service).getLastForegroundNotificationId());
        // The numeric ids of ResourceIds name real strings (res/values/public.xml).
        assertEquals(app.getString(R.string.title_location_logging),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("GPS\u2713"));
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // The GPS provider gets exactly one request and the network provider none, which matches
        // the network fix below being dropped.
        assertEquals(1, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        assertEquals(0, shadowOf(locationManager).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());

        feed(fix(LocationManager.GPS_PROVIDER, T, 10));             // kept
        feed(fix(LocationManager.GPS_PROVIDER, T + 5000, 5));       // 5 s after the last: too soon
        Location mock = fix(LocationManager.GPS_PROVIDER, T + 60000, 5);
        mock.setMock(true);
        feed(mock);                                                  // mock position
        // Rejected at 100 m while 99 m is kept below, so a fix passes only with accuracy strictly
        // under 100.
        feed(fix(LocationManager.GPS_PROVIDER, T + 120000, 100));   // accuracy at the 100 m limit
        feed(fix(LocationManager.NETWORK_PROVIDER, T + 180000, 20)); // network fixes are ignored
        // Four minutes after the last kept fix, so the interval filter lets it through.
        feed(fix(LocationManager.GPS_PROVIDER, T + 240000, 99));    // kept

        // The device clock advances an hour before every fix, yet the fix 5 s after T is refused,
        // so the interval filter goes by each fix's own time and not by device time.
        assertEquals(Arrays.asList(T, T + 240000), storedTimes());
    }

    @Test
    public void aPresetSetsTheIntervalsRestartsLoggingAndClosesTheScreen() throws Exception {
        grantLocation();
        // Logging is already on with a 600 s interval, so the preset has to replace a running
        // request rather than start the first one.
        prefs.edit().putBoolean("pref_key_geo_logging", true).putString("pref_key_geo_logging_interval", "600").commit();
        // As the drawer opens it: with the detailed rows.
        openSettings(new Intent(app, ImportGeoFilesActivity.class).putExtra("showDetails", true));
        assertNotNull(settings.findPreference("pref_key_geo_logging_interval"));

        // The very-often preset writes 60 into both interval preferences.
        click(settings, "pref_key_very_often");

        assertEquals("60", prefs.getString("pref_key_geo_logging_update_interval", null));
        assertEquals("60", prefs.getString("pref_key_geo_logging_interval", null));
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // The re-registered GPS request uses the new interval, 60 s giving 60000 ms, which shows
        // that logging was restarted.
        assertEquals(60000, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        // The preset also closes the screen once it has applied its values.
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void aLongIntervalTheSettingsAcceptIsKeptInMilliseconds() {
        grantLocation();
        prefs.edit().putBoolean("pref_key_geo_logging", true).commit();
        openSettings(new Intent(app, ImportGeoFilesActivity.class).putExtra("showDetails", true));
        EditTextPreference interval = (EditTextPreference) settings.findPreference("pref_key_geo_logging_update_interval");

        // What the interval dialog does with the typed text: check it, then store it.
        assertFalse(interval.getOnPreferenceChangeListener().onPreferenceChange(interval, "-5"));
        assertTrue(interval.getOnPreferenceChangeListener().onPreferenceChange(interval, "3000000"));
        // The listener only checks the value, so the test stores the text itself, as the dialog
        // does after the check passes.
        interval.setText("3000000");
        idle();

        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // 3000000 s times 1000 is 3000000000 ms, more than the int maximum of 2147483647, so the
        // expected request interval is written as a long.
        assertEquals(3000000000L, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
    }

    @Test
    public void nightModeAlarmsSwitchTheServiceBetweenActiveAndPassive() throws Exception {
        grantLocation();
        // Night mode starts off, so the empty alarm list below shows that no alarm is set before
        // the click.
        prefs.edit().putBoolean("pref_key_geo_logging", true).putBoolean("pref_key_night_mode", false).commit();
        openSettings();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        click(settings, "pref_key_night_mode");

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // Switching night mode on schedules two alarms, one for each mode, each repeating once a
        // day.
        assertEquals(2, scheduled.size());
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Robolectric does not fire alarms, so each alarm's saved intent is delivered to the
            // service by hand as a start command.
            serviceController.withIntent(intent).startCommand(0, 2);
            boolean active = "ACTIVE_GEOLOGGING".equals(intent.getAction());
            // The default passed here is the opposite of the expected value, so the check fails if
            // the service never wrote the preference.
            assertEquals(active, prefs.getBoolean("pref_key_geo_logging_active", !active));
            // Passive mode keeps only the passive provider.
            assertEquals(active ? 1 : 0, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
            Notification notification = shadowOf(serviceController.get()).getLastForegroundNotification();
            String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
            // In passive mode the notification text is just the passive label with a check mark;
            // in active mode it is something else.
            assertEquals(!active, text.equals(app.getString(R.string.part_passive) + "\u2713"));
        }

        click(settings, "pref_key_night_mode");
        // Switching night mode off again cancels both alarms.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void switchingLoggingOnWithoutPermissionAsksForIt() {
        // No permission is granted here, so switching logging on has to show the prompt instead of
        // starting providers.
        openSettings();
        click(settings, "pref_key_geo_logging");

        // The prompt is a DialogFragment added under this tag; the test reads the title and the
        // negative button label from its AlertDialog.
        DialogFragment prompt = (DialogFragment) screen.get().getFragmentManager()
                .findFragmentByTag("Location Permission Dialog");
        AlertDialog dialog = (AlertDialog) prompt.getDialog();
        assertEquals(app.getString(R.string.title_location_permission), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.button_not_now),
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Without a permission nothing is registered, so nothing can be logged.
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.PASSIVE_PROVIDER).isEmpty());

        // The positive button leads to the platform permission request, which the shadow activity
        // records.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(screen.get()).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        grantLocation();
        // A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so every
        // requested permission is reported as granted.
        screen.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        // Once the grant arrives, logging registers its GPS request without another click.
        assertEquals(1, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }

    /** Picks the file in the document picker that the settings row opened. */
    private void pick(String key, File file) {
        // Import and export rows open the document picker with startActivityForResult.
        click(settings, key);
        Activity activity = screen.get();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Answers that request with RESULT_OK and a file URI, as if the user had picked the file.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private void waitForNotification(int id) throws InterruptedException {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Polls up to 500 times at 10 ms, about five seconds, because the import runs off the test
        // thread and posts its notification when done.
        for (int i = 0; i < 500 && shadowOf(manager).getNotification(id) == null; i++) {
            Thread.sleep(10);
        }
        assertNotNull(shadowOf(manager).getNotification(id));
        // Runs any main-thread work the import posted along with its notification.
        idle();
    }

    private File write(String name, String text) throws IOException {
        // Written to the app cache directory, which the import reads through a file URI.
        File file = new File(app.getCacheDir(), name);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file;
    }

    private static String gpxPoint(double lat, double lon, String time, String ele) {
        // Omits the ele element when ele is null, which gives a point without altitude; lat and
        // lon are printed with Java's default double text.
        return "<trkpt lat=\"" + lat + "\" lon=\"" + lon + "\">" + (ele == null ? "" : "<ele>" + ele + "</ele>")
                + "<time>" + time + "</time></trkpt>\n";
    }

    private List<Trip> trips() {
        List<Trip> trips = TripDatabase.getInstance(app).getTrips();
        // Releases the database after every read, so each call opens it anew and sees what the
        // import wrote.
        TripDatabase.release();
        return trips;
    }

    @Test
    public void importedGpxGivesItsPointsAndOneTripPerTrack() throws Exception {
        File gpx = write("walks.gpx", "<?xml version=\"1.0\"?>\n<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
                + "<metadata><name>ignored</name></metadata>\n"
                + "<trk><name>Morning</name><desc>Along the river</desc><trkseg>\n"
                + gpxPoint(48.1, 11.5, "2024-05-01T10:00:00Z", "520.5")
                + gpxPoint(48.101, 11.501, "2024-05-01T10:01:00Z", null)
                + "</trkseg><trkseg>\n"
                + gpxPoint(48.102, 11.502, "2024-05-01T12:02:00+02:00", "522")
                + "</trkseg></trk>\n"
                + "<trk><trkseg>\n"
                + gpxPoint(47.0, 10.0, "2024-05-02T08:00:00Z", null)
                + gpxPoint(47.001, 10.001, "2024-05-02T08:30:00Z", null)
                + "</trkseg></trk>\n</gpx>\n");
        openSettings();

        pick("pref_key_import_gpx", gpx);
        // Waits for the GPX import notification, whose text later gives the point count.
        waitForNotification(286789906);

        // Reads up to two days after T, so the second track on the next day is included.
        List<TrackPoint> points = DistanceStore.getInstance(app).readRange(T - 86400000L, T + 2 * 86400000L);
        assertEquals(5, points.size());
        // The third point is stamped 12:02 at +02:00, which is 10:02 UTC, two minutes after T,
        // giving T + 120000.
        assertEquals(T + 120000, points.get(2).getTime());
        assertEquals(48.102, points.get(2).getLatitude(), 0);
        assertEquals(522.0, points.get(2).getAltitude(), 0);
        // The second point has no ele element, so its altitude stays null instead of becoming
        // zero.
        assertNull(points.get(1).getAltitude());
        List<Trip> trips = trips();
        assertEquals(2, trips.size());
        // Name and description come from the trk element, not from the file metadata.
        assertEquals("Morning", trips.get(0).getTitle());
        assertEquals("Along the river", trips.get(0).getShortDescr());
        assertEquals(T, trips.get(0).getDateRange().getStart());
        // One trip spans both segments of the first track, running from its first point at T to
        // its last at T + 120000.
        assertEquals(T + 120000, trips.get(0).getDateRange().getEnd());
        // A track without a name gives an empty title, not null.
        assertEquals("", trips.get(1).getTitle());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The notification counts points, five here, across both tracks.
        assertEquals("5 geo positions", shadowOf(manager).getNotification(286789906)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void importedKmlGivesItsPointsAndOneTripPerTrack() throws Exception {
        File kml = write("day.kml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">\n"
                + "<Document><name>Day</name>\n"
                + "<Placemark><name>first</name><gx:Track><altitudeMode>absolute</altitudeMode>\n"
                + "<when>2024-05-01T10:00:00Z</when><gx:coord>11.5 48.1 520</gx:coord>\n"
                + "<when>2024-05-01T10:05:00.250Z</when><gx:coord>11.51 48.11</gx:coord>\n"
                + "</gx:Track></Placemark>\n"
                + "<Placemark><gx:Track>\n"
                + "<when>2024-05-01T15:00:00Z</when><gx:coord>11.6 48.2 530</gx:coord>\n"
                + "</gx:Track></Placemark>\n"
                // All times first, then all places: the nth time belongs to the nth place.
                + "<Placemark><gx:Track>\n"
                + "<when>2024-05-03T10:00:00Z</when><when>2024-05-03T10:05:00Z</when>\n"
                + "<gx:coord>11.7 48.3 540</gx:coord><gx:coord>11.71 48.31 541</gx:coord>\n"
                + "</gx:Track></Placemark>\n"
                + "</Document></kml>\n");
        openSettings();

        pick("pref_key_import_kml", kml);
        waitForNotification(286724370);

        // One day either side of T covers the first two placemarks but not the third, which lies
        // two days later.
        List<TrackPoint> points = DistanceStore.getInstance(app).readRange(T - 86400000L, T + 86400000L);
        assertEquals(3, points.size());
        // 10:05:00.250 is 300250 ms after T, so fractional seconds in a time are kept to the
        // millisecond.
        assertEquals(T + 300250, points.get(1).getTime());
        assertEquals(48.11, points.get(1).getLatitude(), 0);
        assertEquals(11.51, points.get(1).getLongitude(), 0);
        // A coordinate with only longitude and latitude gives a null altitude; coordinates are
        // read longitude first.
        assertNull(points.get(1).getAltitude());
        assertEquals(530.0, points.get(2).getAltitude(), 0);
        List<Trip> trips = trips();
        assertEquals(3, trips.size());
        assertEquals(T, trips.get(0).getDateRange().getStart());
        assertEquals(T + 300250, trips.get(0).getDateRange().getEnd());
        // 15:00 is five hours after T, the start of the single-point second trip.
        assertEquals(T + 5 * 3600000L, trips.get(1).getDateRange().getStart());
        // The third placemark gives all its times and then all its places, and each time still
        // pairs with the place at the same position.
        points = DistanceStore.getInstance(app).readRange(T + 2 * 86400000L, T + 3 * 86400000L);
        assertEquals(2, points.size());
        assertEquals(T + 2 * 86400000L, points.get(0).getTime());
        assertEquals(48.3, points.get(0).getLatitude(), 0);
        assertEquals(T + 2 * 86400000L + 300000, points.get(1).getTime());
        assertEquals(48.31, points.get(1).getLatitude(), 0);
        // The third trip ends at its second time, five minutes after its first.
        assertEquals(T + 2 * 86400000L + 300000, trips.get(2).getDateRange().getEnd());
    }

    private static List<String> describe(List<TrackPoint> points) {
        List<String> list = new ArrayList<>();
        for (TrackPoint p : points) {
            // Turns points into text so the comparison covers time, position and altitude in one
            // list equality, including a null altitude.
            list.add(p.getTime() + " " + p.getLatitude() + " " + p.getLongitude() + " " + p.getAltitude());
        }
        return list;
    }

    /** Waits until the export thread has closed its file. */
    private static String waitForFile(File file, String end) throws Exception {
        // Polls up to 500 times at 10 ms, about five seconds; an empty string stands in until the
        // file exists.
        for (int i = 0; i < 500; i++) {
            String text = file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
            // Trimmed, so a trailing newline after the closing tag still counts as finished.
            if (text.trim().endsWith(end)) {
                return text;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("export not finished: " + file);
    }

    private void roundTrip(String exportKey, String importKey, int notification, String end) throws Exception {
        // Signs on both axes, six decimal places and values near zero and near the antimeridian
        // test how exact the export's number formatting is.
        double[] latitudes = {48.123456, 48.124456, -33.8, 0.000001};
        double[] longitudes = {-11.654321, 11.655321, 151.2, -179.999999};
        List<TrackPoint> logged = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            Location location = new Location("gps");
            // Points are seven hours apart, at 0, 7, 14 and 21 hours, so all four fall in the day
            // after T that is read back.
            location.setTime(T + i * 3600000L * 7);
            location.setLatitude(latitudes[i]);
            location.setLongitude(longitudes[i]);
            location.setAccuracy(8);
            // Only even-indexed points get an altitude, 500.25 and 502.25, so the round trip must
            // keep both set and missing altitudes.
            if (i % 2 == 0) {
                location.setAltitude(500.25 + i);
            }
            logged.add(new TrackPoint(location));
        }
        // Writes the points into the store directly instead of feeding fixes, so no filter can
        // drop any of them.
        DistanceStore.getInstance(app).saveRecords(logged, true);
        openSettings();
        File file = new File(app.getCacheDir(), "export");

        pick(exportKey, file);
        // Export also runs off the test thread, so the file is polled until it ends with the
        // format's closing tag.
        waitForFile(file, end);
        // Start from empty logs, then import what was exported.
        for (File f : app.getDir("logs", 0).listFiles()) {
            f.delete();
        }
        resetStore();
        pick(importKey, file);
        waitForNotification(notification);

        // Equal text lists mean every time, coordinate and altitude survived export and import
        // exactly and in the same order.
        assertEquals(describe(logged), describe(DistanceStore.getInstance(app).readRange(T, T + 86400000L)));
    }

    @Test
    public void exportedGpxImportsToTheSamePoints() throws Exception {
        roundTrip("pref_key_geo_logging_export", "pref_key_import_gpx", 286789906, "</gpx>");
    }

    @Test
    public void exportedKmlImportsToTheSamePoints() throws Exception {
        roundTrip("pref_key_geo_logging_export_kml", "pref_key_import_kml", 286724370, "</kml>");
    }

    @Test
    public void theSwitchWidgetShowsAndTogglesLogging() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Creates a switch widget with its layout; the provider's first update sets the state
        // text.
        int id = widgets.createWidget(DranoVioWidgetProvider.class, R.layout.widget_service);
        TextView state = widgets.getViewFor(id).findViewById(R.id.service_state);
        assertEquals(app.getString(R.string.widget_logging_off), state.getText().toString());

        // Tapping the widget root turns logging on: it sets the preference, starts the service and
        // redraws the widget.
        widgets.getViewFor(id).findViewById(R.id.service_root).performClick();
        idle();

        assertTrue(prefs.getBoolean("pref_key_geo_logging", false));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DranoVioService.class.getName(), started.getComponent().getClassName());
        state = widgets.getViewFor(id).findViewById(R.id.service_state);
        assertEquals(app.getString(R.string.widget_logging_on), state.getText().toString());

        // A second tap turns logging off again, clearing the preference and stopping the service.
        widgets.getViewFor(id).findViewById(R.id.service_root).performClick();
        idle();
        assertFalse(prefs.getBoolean("pref_key_geo_logging", true));
        assertEquals(DranoVioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    private static boolean hasColor(Bitmap bitmap, int color) {
        // Scans every pixel for an exact ARGB match; one matching pixel is enough.
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Bitmap clockOf(View widget) {
        ImageView image = widget.findViewById(R.id.clock_image);
        // The clock image is expected to hold a BitmapDrawable; the cast fails otherwise.
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    @Test
    public void theClockWidgetShowsTheIntervalInTheColourOfTheMode() {
        grantLocation();
        prefs.edit().putString("pref_key_geo_logging_update_interval", "150").commit();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(DranoVioUpdatesWidgetProvider.class, R.layout.widget_clock);
        // With logging off, the clock is drawn in dark gray.
        assertTrue(hasColor(clockOf(widgets.getViewFor(id)), android.graphics.Color.DKGRAY));

        // Logging on in active mode: the service refreshes the clock when it starts.
        prefs.edit().putBoolean("pref_key_geo_logging", true).commit();
        // A fresh service instance is built and started here, outside openSettings, to show that
        // starting it redraws the clock.
        Robolectric.buildService(DranoVioService.class).create().startCommand(0, 1);
        idle();
        Bitmap active = clockOf(widgets.getViewFor(id));
        // In active mode the clock is drawn in 0xffee0000 and no dark gray is left in it.
        assertTrue(hasColor(active, 0xffee0000));
        assertFalse(hasColor(active, android.graphics.Color.DKGRAY));

        // Tapping the clock opens ImportGeoFilesActivity, the screen that holds the logging
        // settings.
        widgets.getViewFor(id).findViewById(R.id.clock_image).performClick();
        idle();
        assertEquals(ImportGeoFilesActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
