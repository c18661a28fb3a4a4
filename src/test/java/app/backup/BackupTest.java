/*
 * Drives the settings screen's backup and restore entries end to end under Robolectric. The first
 * test fills the diary, trip, track and object stores and a cover file. It writes each of the six
 * backups through the document picker, wipes the stores as a new installation would, then restores
 * every file and waits until a text snapshot matches the one taken before. Stores are reached
 * through getInstance and handed back with release around each use, and restore threads are joined
 * before a test ends. The other tests check that a stored description is cut to 500 characters and
 * that a file of another kind shows an error toast.
 */
package app.backup;

import static eu.brisario.photomap.SettingsTest.await;
import static eu.brisario.photomap.SettingsTest.click;
import static eu.brisario.photomap.SettingsTest.emptyStores;
import static eu.brisario.photomap.SettingsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceFragment;

import app.nodes.Account;
import app.store2.ObjectStore;
import app.track.DistanceStore;
import app.track.TrackPoint;

import cursor.MediaCursor;

import eu.brisario.photomap.SettingsActivity;
import eu.brisario.photomap.diary.DiaryDatabase;
import eu.brisario.photomap.pro.R;
import eu.brisario.photomap.trips.Trip;
import eu.brisario.photomap.trips.TripDatabase;

import geo.GeoPoint;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /**
     * Robolectric's application for the running test; every store, cache folder and system service
     * below is taken from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * storePhoto files the photo under this account and queryNodeLocated finds it again under the
     * same one, so both must use this field.
     */
    private final Account device = new Account("device");
    /**
     * Assigned in the first test before snapshot is called; snapshot reads it, so any other caller
     * of snapshot must set it first.
     */
    private File cover;

    private static TrackPoint point(long time, double latitude, double longitude) {
        Location location = new Location("gps");
        location.setTime(time);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // A fixed 8 m accuracy makes points differ only by time and position, the fields snapshot
        // prints.
        location.setAccuracy(8);
        return new TrackPoint(location);
    }

    /**
     * The cover of a day, in the store's files folder. The store is one instance for the process,
     * so its folder is taken from its database, which lies beside it.
     */
    private static File coverOf(ObjectStore store) {
        // The first getParentFile gives the database's folder and the second the app's data
        // folder, where the files folder sits beside it.
        File dataDir = new File(store.getReadableDatabase().getPath()).getParentFile().getParentFile();
        return new File(new File(dataDir, "files"), "day18f2c5d1c00.jpg");
    }

    /** An object as the scan stores it: a photo at a position, without names yet. */
    private void storePhoto(ObjectStore store) {
        // The same path, date and position are used before the backup and after the wipe, so both
        // snapshots describe one object that differs only in its names.
        store.storePhotoInfo(device, "file:///sdcard/DCIM/a.jpg", "a", new Date(1714550400000L), false, false,
                new GeoPoint(48.137, 11.575));
    }

    /** Everything the six backups hold, as text. */
    private List<String> snapshot() throws Exception {
        // Each line starts with its kind, and the lists are compared with List.equals, so the
        // order of kinds and of rows within a kind matters.
        List<String> data = new ArrayList<>();
        DiaryDatabase diary = DiaryDatabase.getInstance(app);
        try (Cursor days = diary.getReadableDatabase().rawQuery("SELECT day, text FROM days", null)) {
            while (days.moveToNext())
                data.add("day " + days.getString(0) + " " + days.getString(1));
        }
        // Each store is released right after it is read, so no instance stays open while restores
        // write to the same stores.
        DiaryDatabase.release();
        for (Trip trip : TripDatabase.getInstance(app).getTrips())
            data.add("trip " + trip.getDateRange().getStart() + " " + trip.getTitle() + " " + trip.getTimeZoneId());
        TripDatabase.release();
        // The range from 0 to now takes every stored point, since all test points lie in the past.
        for (TrackPoint point : DistanceStore.getInstance(app).readRange(0, System.currentTimeMillis()))
            data.add("point " + point.getTime() + " " + point.getLatitude() + " " + point.getLongitude());
        ObjectStore store = ObjectStore.getInstance(app);
        try (Cursor names = store.getReadableDatabase().rawQuery("SELECT place, country FROM objects", null)) {
            while (names.moveToNext())
                data.add("names " + names.getString(0) + " " + names.getString(1));
        }
        data.add("zones " + store.getTimezones());
        ObjectStore.release();
        // A missing cover prints "none", so the wiped state differs from the restored bytes 1, 2,
        // 3.
        data.add("cover " + (cover.exists() ? Arrays.toString(Files.readAllBytes(cover.toPath())) : "none"));
        return data;
    }

    /** Picks the file in the document picker the entry opens. */
    private static Intent pick(Activity activity, PreferenceFragment fragment, String key, File file) {
        // Clicking the entry makes the activity start the picker for a result; the shadow hands
        // back that request.
        click(fragment, key);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Answers as the picker would on choosing the file: RESULT_OK with the file's uri as data.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return picker.intent;
    }

    @Test
    public void eachBackupRestoresIntoAnEmptyStore() throws Exception {
        // Clears data left by earlier tests so that it does not end up in the before snapshot.
        emptyStores(app);
        DiaryDatabase.getInstance(app).saveEntry("2024-05-01", "Walked to the lake", 5L, false);
        DiaryDatabase.release();
        TripDatabase.getInstance(app).insertTrip(1714550400000L, 1714636800000L, "Europe/Berlin", "Alps", "s", "l", 7L, false);
        TripDatabase.release();
        DistanceStore.getInstance(app).saveRecords(Arrays.asList(point(1714550400000L, 48.1, 11.5),
                point(1714554000000L, 48.2, 11.6)), true);
        ObjectStore store = ObjectStore.getInstance(app);
        storePhoto(store);
        // The first located object is the photo just stored; the place and country set here are
        // what the names backup must bring back.
        try (MediaCursor objects = store.queryNodeLocated(device)) {
            objects.moveToFirst();
            store.setPlaceName(objects.getObject(), "Munich");
            store.setCountry(objects.getObject(), "Germany");
        }
        store.storeTimezone("2024-05-01", "Europe/Berlin");
        // The cover path is taken while the store is open, and the bytes are written only after it
        // is released.
        cover = coverOf(store);
        ObjectStore.release();
        Files.write(cover.toPath(), new byte[] {1, 2, 3});
        List<String> before = snapshot();

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class).setAction(SettingsActivity.ACTION_BACKUP)).setup().get();
        assertEquals("Backup and restore", activity.getSupportActionBar().getTitle().toString());
        PreferenceFragment backup = open(activity);
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Each row holds the preference key stem, the file extension and the id of the
        // notification that backup posts; the id is parsed at each pass.
        String[][] kinds = {{"diary", ".diary", "286331156"}, {"trips", ".trips", "286331155"},
                {"geo_tracker", ".tracks", "286331154"}, {"geo_names", ".names", "286331158"},
                {"cover_photos", ".cover", "286331157"}, {"time_zones", ".tzones", "286331159"}};
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        for (String[] kind : kinds) {
            // The file is the stem plus the extension in the cache folder, for example
            // diary.diary, which the restore rows name again.
            File file = new File(app.getCacheDir(), kind[0] + kind[1]);
            Intent picker = pick(activity, backup, "pref_key_" + kind[0] + "_backup", file);
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
            // The suggested document name is today's date in yyyy-MM-dd form followed by the
            // kind's extension.
            assertEquals(today + kind[1], picker.getStringExtra(Intent.EXTRA_TITLE));
            int id = Integer.parseInt(kind[2]);
            // Backups finish in the background, so the test polls until the notification with that
            // id carries the created message as its title.
            await(() -> app.getString(R.string.message_backup_created).equals(
                    shadowOf(notifications).getNotification(id).extras.getString(Notification.EXTRA_TITLE)));
            assertEquals(file.getName(), shadowOf(notifications).getNotification(id).extras.getString(Notification.EXTRA_TEXT));
        }

        // A new installation: empty stores, and the photo scanned again without its names.
        app.deleteDatabase("Diary");
        app.deleteDatabase("Trips");
        emptyStores(app);
        cover.delete();
        storePhoto(ObjectStore.getInstance(app));
        ObjectStore.release();
        // Confirms the wipe changed the snapshot, so the later equality can only come from the
        // restores.
        assertNotEquals(before, snapshot());

        // Diary, trips and tracks each have their own recovery entry; the other three kinds are
        // all restored through the shared recovery entry, each with its own file.
        String[][] restores = {{"diary_recovery", "diary.diary"}, {"trips_recovery", "trips.trips"},
                {"geo_tracker_recovery", "geo_tracker.tracks"}, {"recovery", "geo_names.names"},
                {"recovery", "cover_photos.cover"}, {"recovery", "time_zones.tzones"}};
        for (String[] restore : restores) {
            Intent picker = pick(activity, backup, "pref_key_" + restore[0], new File(app.getCacheDir(), restore[1]));
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
            // Each pick must show the importing toast at once, before the restore itself has
            // finished.
            assertEquals(app.getString(R.string.message_importing), ShadowToast.getTextOfLatestToast());
        }
        // Restores run on separate threads, so the snapshot is retaken until it matches; any
        // exception from it while restores are still running counts as not yet equal.
        await(() -> {
            try {
                return before.equals(snapshot());
            } catch (Exception e) {
                return false;
            }
        });
        // Joins the restore threads so none is still using a store when the next test empties
        // them.
        joinRestores();
    }

    /** A photo stored again under a description of 40000 characters is read back, cut to 500. */
    @Test
    public void aPhotoStoredAgainUnderALongDescriptionIsReadBack() throws Exception {
        emptyStores(app);
        ObjectStore store = ObjectStore.getInstance(app);
        storePhoto(store);
        // The second call stores the same path under a 40000-character name; the title read back
        // must be the first 500 characters.
        store.storePhotoInfo(device, "file:///sdcard/DCIM/a.jpg", "x".repeat(40000), new Date(1714550400000L), false, false,
                new GeoPoint(48.137, 11.575));
        try (MediaCursor objects = store.queryNodeLocated(device)) {
            objects.moveToFirst();
            assertEquals("x".repeat(500), objects.getTitle());
        }
        ObjectStore.release();
    }

    /** Waits until the restore threads have released their stores. */
    private static void joinRestores() throws InterruptedException {
        // Joins every live thread named Restore; when none is alive the method returns at once.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("Restore"))
                thread.join();
        }
    }

    @Test
    public void restoringAFileOfAnotherKindShowsTheError() throws Exception {
        File notABackup = new File(app.getCacheDir(), "notes.txt");
        // The file holds only a UTF string written by DataOutputStream, which the recovery entry
        // must reject.
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(new java.io.FileOutputStream(notABackup))) {
            out.writeUTF("PMXX");
        }
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class).setAction(SettingsActivity.ACTION_BACKUP)).setup().get();
        pick(activity, open(activity), "pref_key_recovery", notABackup);
        // The error toast comes from the restore thread, so the test polls for it.
        await(() -> "Wrong file format.".equals(ShadowToast.getTextOfLatestToast()));
        joinRestores();
    }
}
