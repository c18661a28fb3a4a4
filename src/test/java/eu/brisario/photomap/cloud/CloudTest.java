/*
 * Runs each cloud client of the app against a LocalCloudServer that serves a cache folder holding
 * two EXIF-tagged JPEGs, one at its root and one in Trip. setUp writes the photos and points the
 * Drive, OneDrive and Dropbox clients at the server through preferences and a system property. It
 * then starts PhotoMapService and counts its finished scans in scans. Each test adds an account
 * through a screen or the prefs helpers and waits on that counter with await. It then reads the
 * ObjectStore through stored and moves files with FileTransfer, comparing bytes against the served
 * folder. tearDown stops the service and the server and clears the static and system state the
 * tests set.
 */
package eu.brisario.photomap.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.drives.DrivePrefs;
import app.drives.DropboxPrefs;
import app.files.DocumentFile;
import app.files.FileTransfer;
import app.loader.LoadCallback;
import app.store2.ObjectStore;

import cloudserver.LocalCloudServer;

import com.dropbox.core.android.AuthActivity;

import cursor.MediaCursor;

import eu.brisario.photomap.PhotoMapService;
import eu.brisario.photomap.SettingsActivity;
import eu.brisario.photomap.pro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import media.MediaObject;

import onedrive.OneDriveAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import scanner.FolderListener;

/**
 * Google Drive, Dropbox and OneDrive accounts added on their screens, against the local server of
 * stubs/cloudserver that serves a folder of photos: the scan stores the photos with their dates and
 * places, their thumbnails load, and photos are copied to and from each.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    /**
     * Each entry is what stored formats for one photo: title, UTC date and time, then latitude and
     * longitude to four places. The list is in sorted order so it can be compared with the sorted
     * output of stored, and index 1 is vienna.jpg.
     */
    private static final List<String> PHOTOS = List.of("paris.jpg 2023-07-15 09:00 48.8566,2.3522",
            "vienna.jpg 2024-05-01 10:00 48.2082,16.3738");

    /** Only library code calls the Google sign-in stand-ins; named here so that rtest compiles them. */
    static final Class<?>[] STAND_INS = {com.google.android.gms.common.AccountPicker.class,
            com.google.android.gms.auth.GoogleAuthUtil.class, com.google.android.gms.auth.GooglePlayServicesAvailabilityException.class};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts onFolderScanned callbacks from the service since setUp. Several waits compare it with
     * fixed thresholds, so any scan a change adds or removes shifts those numbers.
     */
    private final AtomicInteger scans = new AtomicInteger();
    /**
     * Root folder the server serves; tests also read and change it directly to check uploads, new
     * folders and deletes.
     */
    private File cloud;
    private LocalCloudServer server;
    private ServiceController<PhotoMapService> service;

    /** A JPEG with the EXIF date and position a camera writes. */
    private static File photo(File dir, String name, String date, double latitude, double longitude) throws Exception {
        // The folder is created first so nested names like Trip work. The JPEG is written
        // completely before ExifInterface opens it, because the tags are added to an existing file
        // and saved in place.
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, date);
        // The references are fixed to N and E, so only non-negative latitudes and longitudes are
        // written correctly.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, rational(latitude));
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, rational(longitude));
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
        return file;
    }

    /**
     * Turns decimal degrees into the EXIF degrees/minutes/seconds rational; micro counts
     * ten-thousandths of an arc second. For 48.2082, micro is 1735495200, which gives 48 degrees
     * and 2892 % 60 = 12 minutes. The remainder is 295200, so the result is
     * "48/1,12/1,295200/10000", that is 29.52 seconds.
     */
    private static String rational(double degrees) {
        long micro = Math.round(degrees * 3600 * 10000);
        return micro / 36000000 + "/1," + micro / 600000 % 60 + "/1," + micro % 600000 + "/10000";
    }

    @Before
    public void setUp() throws Exception {
        // The photos are written before the server is built, so the folder exists with both files
        // from the start.
        cloud = new File(app.getCacheDir(), "Cloud");
        photo(new File(cloud, "Trip"), "vienna.jpg", "2024:05:01 10:00:00", 48.2082, 16.3738);
        photo(cloud, "paris.jpg", "2023:07:15 09:00:00", 48.8566, 2.3522);
        server = new LocalCloudServer(cloud);
        // The settings that point the three clients at this machine.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_drive_root_url", server.getDriveRootUrl())
                .putString(OneDriveAuth.KEY_SERVICE_ROOT, server.getGraphServiceRoot()).commit();
        // The Dropbox client's endpoint goes through a system property rather than preferences;
        // tearDown clears it again.
        System.setProperty("photomap.dropbox.url", server.getDropboxUrl());
        service = Robolectric.buildService(PhotoMapService.class).create();
        // The listener is added before the first start, so the scans that start causes are counted
        // too.
        service.get().addListener(new FolderListener() {
            public void onFolderUpdated() { }
            public void onFolderScanned() { scans.incrementAndGet(); }
            public void onFolderReady() { }
        });
        // The first start scans the local files (5) and the content folders (6).
        service.startCommand(0, 1);
        // Registers this service's binder for binds to PhotoMapService, so the screens reach the
        // instance the test controls and counts scans on.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PhotoMapService.class),
                service.get().onBind(new Intent(app, PhotoMapService.class)));
    }

    @After
    public void tearDown() {
        service.destroy();
        server.close();
        // AuthActivity.result is static, so a token left by the Dropbox test would otherwise still
        // be there for the next test.
        AuthActivity.result = null;
        System.clearProperty("photomap.dropbox.url");
    }

    /**
     * Polls up to 600 times at 50 ms, about 30 seconds, and idles the main looper each turn so
     * callbacks posted there run. The final assert fails the test if the condition never held.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The accounts the screen lists. */
    private static List<String> shown(Activity activity) {
        // Each child row of the drives list shows its account's name in the path TextView.
        ViewGroup rows = activity.findViewById(R.id.drives);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            names.add(((TextView) rows.getChildAt(i).findViewById(R.id.path)).getText().toString());
        return names;
    }

    private List<String> stored(String prefix) {
        // Sorted so the result can be compared with the sorted PHOTOS, whatever order the store
        // returns.
        List<String> found = stored(prefix, new ArrayList<>(), new ArrayList<>());
        Collections.sort(found);
        return found;
    }

    /** Asks the service for a scan of one source, as the screens do, and waits for its end. */
    private void rescan(int source) throws InterruptedException {
        // The count is read before the request, so a scan that ends between the request and the
        // wait is still seen.
        int before = scans.get();
        service.get().requestScan(source);
        await(() -> scans.get() > before);
    }

    /** The stored objects under the prefix: title, UTC time and position; with their objects. */
    private List<String> stored(String prefix, List<MediaObject> objects, List<String> uris) {
        List<String> found = new ArrayList<>();
        ObjectStore store = ObjectStore.getInstance(app);
        List<MediaObject> all = new ArrayList<>();
        // First collects every object, then fetches their data in one query. The data bytes hold
        // the object's uri, and the prefix is matched against that uri.
        try (MediaCursor cursor = store.queryAllObjects()) {
            while (cursor.moveToNext())
                all.add(cursor.getMediaObject());
        }
        try (MediaCursor cursor = store.queryObjectsData(all)) {
            while (cursor.moveToNext()) {
                // Objects without data become the empty string, so any non-empty prefix skips
                // them.
                String uri = cursor.getData() == null ? "" : new String(cursor.getData());
                if (!uri.startsWith(prefix))
                    continue;
                // Produces for example "vienna.jpg 2024-05-01 10:00 48.2082,16.3738", with the
                // time formatted in UTC so it lines up with PHOTOS.
                found.add(String.format(Locale.ROOT, "%s %tF %<tR %.4f,%.4f", cursor.getTitle(),
                        cursor.getTime(TimeZone.getTimeZone("UTC")), cursor.getLatitude(), cursor.getLongitude()));
                objects.add(cursor.getMediaObject());
                uris.add(uri);
            }
        }
        // Paired with getInstance above; each helper here takes and releases its own instance of
        // the store.
        ObjectStore.release();
        return found;
    }

    /**
     * Waits for the scan that the screen asked for, checks what it stored and that the thumbnails
     * load; returns the uri of vienna.jpg.
     */
    private String checkScanned(String prefix) throws Exception {
        // Three scans: the two of the first start and the one the screen asked for when it closed.
        await(() -> scans.get() >= 3);
        List<MediaObject> objects = new ArrayList<>();
        List<String> uris = new ArrayList<>();
        List<String> found = stored(prefix, objects, uris);
        // The index is read before sorting, because found, objects and uris are parallel lists and
        // sorting found alone breaks that pairing.
        String vienna = uris.get(found.indexOf(PHOTOS.get(1)));
        Collections.sort(found);
        assertEquals(PHOTOS, found);

        ObjectStore store = ObjectStore.getInstance(app);
        // Synchronized because the callbacks may add to it off the test thread while await reads
        // its size.
        List<Object> loaded = Collections.synchronizedList(new ArrayList<>());
        for (MediaObject object : objects)
            store.loadPreviewAsync(object, new LoadCallback() {
                public boolean isWanted(Object item) { return true; }
                public void onLoaded(Object item, Object bitmap, boolean isFinal) { loaded.add(bitmap); }
            });
        // Waits for one preview per stored photo.
        await(() -> loaded.size() == 2);
        ObjectStore.release();
        return vienna;
    }

    /** Copies the photo here, and a local photo into folderUri, which is serverDir on the server. */
    private void copyBothWays(String photoUri, String folderUri, String serverDir) throws Exception {
        File here = new File(app.getFilesDir(), "copies");
        here.mkdirs();
        // Downloads into a local folder; the copy must match the served file byte for byte.
        Uri copied = FileTransfer.transfer(app, photoUri, Uri.fromFile(here).toString(), false);
        assertArrayEquals(Files.readAllBytes(new File(cloud, serverDir + "/vienna.jpg").toPath()),
                Files.readAllBytes(new File(copied.getPath()).toPath()));

        File graz = photo(here, "graz.jpg", "2024:05:01 15:30:00", 47.0707, 15.4395);
        // Uploads into the account's folder, which the server writes under serverDir in its root.
        FileTransfer.transfer(app, Uri.fromFile(graz).toString(), folderUri, false);
        assertArrayEquals(Files.readAllBytes(graz.toPath()), Files.readAllBytes(new File(cloud, serverDir + "/graz.jpg").toPath()));
    }

    @Test
    public void googleDriveAccountAddedOnItsScreenIsScannedAndCopied() throws Exception {
        // Sign-in cannot run here: the device account it would pick is added to the device.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(app)).addAccount(new Account("photos@gmail.com", "com.google"));
        ActivityController<GoogleDriveActivity> controller = Robolectric.buildActivity(GoogleDriveActivity.class).setup();
        GoogleDriveActivity activity = controller.get();
        // The add button starts the account picker for a result, and the test answers it with the
        // chosen account name.
        activity.findViewById(R.id.addDrive).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "photos@gmail.com"));
        assertEquals(List.of("photos@gmail.com"), shown(activity));
        // Leaving the screen asks the service for the Drive scan.
        controller.pause().stop().destroy();
        // The account name appears percent-encoded in the uri's authority, with '@' as %40.
        String vienna = checkScanned("gdrive://photos%40gmail.com/");
        // A Drive folder is named by its id: the photo's parent.
        String trip = FileTransfer.fromUri(app, Uri.parse(vienna)).listParents().get(0).getUri().toString();
        copyBothWays(vienna, trip, "Trip");
        // The create-folder operation makes the new folder inside the folder it is given.
        FileTransfer.fromUri(app, Uri.parse(trip)).createDirectory("New");
        assertTrue(new File(cloud, "Trip/New").isDirectory());
    }

    @Test
    public void dropboxAccountAddedOnItsScreenIsScannedAndCopied() throws Exception {
        ActivityController<DropboxActivity> controller = Robolectric.buildActivity(DropboxActivity.class).setup();
        DropboxActivity activity = controller.get();
        activity.findViewById(R.id.addDrive).performClick();
        // Adding a Dropbox account hands off to AuthActivity.
        assertEquals(AuthActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Sign-in cannot run here: the token is put where AuthActivity leaves it for the screen.
        controller.pause();
        // Set while the screen is paused, so the screen finds it on the following resume.
        AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "oauth2:").putExtra("ACCESS_SECRET", "dropbox-token-1")
                .putExtra("UID", "1");
        controller.resume();
        // The new account is listed as "Cloud"; the wait gives the screen's lookup time to finish.
        await(() -> shown(activity).equals(List.of("Cloud")));
        controller.pause().stop().destroy();
        String vienna = checkScanned("dbx://dropbox-token-1/");
        copyBothWays(vienna, "dbx://dropbox-token-1/Trip/", "Trip");
        // A delete empties the server's place; one that the server refuses is reported.
        DocumentFile copy = FileTransfer.fromUri(app, Uri.parse("dbx://dropbox-token-1/Trip/graz.jpg"));
        copy.delete();
        assertFalse(new File(cloud, "Trip/graz.jpg").exists());
        // The file is already gone, so the second delete is refused and comes out as an
        // IOException.
        assertThrows(IOException.class, copy::delete);
    }

    @Test
    public void oneDriveSwitchedOnInTheSettingsIsScannedAndCopied() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.fragmentContainer);
        ListView list = settings.getView().findViewById(android.R.id.list);
        // Finds the row of pref_one_drive by identity and clicks it as a tap would; each run flips
        // the setting.
        Runnable toggle = () -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if (list.getAdapter().getItem(i) == settings.findPreference("pref_one_drive"))
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        };
        toggle.run();
        // Switching the setting on is enough to start the OneDrive scan; no screen has to close.
        String vienna = checkScanned("onedrv:");
        copyBothWays(vienna, "onedrv:///Trip/", "Trip");
        // A folder whose name holds '#' is listed under its whole name.
        assertTrue(new File(cloud, "Trip/A#B").mkdir());
        assertEquals("A#B", FileTransfer.fromUri(app, Uri.parse("onedrv:///Trip/")).listFiles().get(0).getName());

        // Switched off, OneDrive signs out and its photos leave the store.
        toggle.run();
        // The fourth scan is the one that follows switching OneDrive off.
        await(() -> scans.get() >= 4);
        assertEquals(List.of(), stored("onedrv:"));
        assertEquals(null, OneDriveAuth.getClient());
    }

    @Test
    public void photosGoneFromTheServerLeaveTheStoreButAnUnreachableServerKeepsThem() throws Exception {
        shadowOf(AccountManager.get(app)).addAccount(new Account("keep@gmail.com", "com.google"));
        // Accounts are added straight through the prefs helpers, without screens. The wait covers
        // only the two scans of the first start.
        DrivePrefs.addDrive(app, "keep@gmail.com", "keep@gmail.com");
        DropboxPrefs.addDropbox(app, "Cloud", "dropbox-token-2");
        await(() -> scans.get() >= 2);
        String[] accounts = {"gdrive://keep%40gmail.com/", "dbx://dropbox-token-2/"};
        // Each rescan waits for its own scan to end, so the two sources are scanned one after the
        // other.
        rescan(9);
        rescan(8);
        for (String account : accounts)
            assertEquals(PHOTOS, stored(account));

        // Removing paris.jpg from the served folder must drop it from both accounts on their next
        // scans.
        assertTrue(new File(cloud, "paris.jpg").delete());
        rescan(9);
        rescan(8);
        for (String account : accounts)
            assertEquals(List.of(PHOTOS.get(1)), stored(account));

        // With the server closed, the scans cannot reach it, and the stored photos must stay as
        // they were.
        server.close();
        rescan(9);
        rescan(8);
        for (String account : accounts)
            assertEquals(List.of(PHOTOS.get(1)), stored(account));
    }
}
