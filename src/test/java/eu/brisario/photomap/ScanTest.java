/*
 * Tests local scanning under Robolectric. photo writes small JPEGs with EXIF date and GPS tags,
 * editScanPaths drives the scan-paths screen, and scanThreePhotos adds a DCIM path, starts
 * PhotoMapService and waits for one scan through a FolderListener latch. The tests then check the
 * result in the ObjectStore groupings and in the folder sizes that MainActivity's drawer sections
 * show. The stores are process singletons, so resetStores clears them by reflection before each
 * test; NetworkTest reuses photo as well.
 */
package eu.brisario.photomap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.store2.ObjectStore;

import eu.brisario.photomap.pro.R;

import folder.FolderItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import scanner.FolderListener;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone utc = TimeZone.getTimeZone("UTC");

    /**
     * The object and point stores are process singletons that keep their first user's files, and
     * the preview loader of an earlier test keeps the object store open: each test starts afresh.
     */
    @org.junit.Before
    public void resetStoresBefore() throws Exception {
        resetStores();
    }

    /**
     * Nulls the private static singleton fields by reflection so the next getInstance builds new
     * stores. ObjectStore's instanceCount is set back to 0 along with them.
     */
    public static void resetStores() throws Exception {
        java.lang.reflect.Field field = app.track.DistanceStore.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
        field = ObjectStore.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
        field = ObjectStore.class.getDeclaredField("instanceCount");
        field.setAccessible(true);
        field.set(null, 0);
    }

    /** A JPEG with the EXIF date and position a camera writes. */
    static File photo(File dir, String name, String date, double latitude, double longitude) throws Exception {
        File file = new File(dir, name);
        // The image is a plain 64 × 48 blue bitmap saved as JPEG at quality 90; it only has to be
        // a valid JPEG for EXIF tags to be added.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // ExifInterface reads the finished JPEG, and saveAttributes rewrites the file with the
        // tags set below.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, date);
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, rational(latitude));
        // The reference letters carry the sign, while rational writes only the absolute value.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude < 0 ? "S" : "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, rational(longitude));
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude < 0 ? "W" : "E");
        exif.saveAttributes();
        return file;
    }

    private static String rational(double degrees) {
        // micro counts ten-thousandths of an arc second, and degrees, minutes and seconds come
        // from it by integer division. For 48.2082: micro = 1735495200, degrees = 48, minutes =
        // 2892 % 60 = 12, seconds = 295200/10000, giving "48/1,12/1,295200/10000", which is 48°
        // 12' 29.52".
        long micro = Math.round(Math.abs(degrees) * 3600 * 10000);
        return micro / 36000000 + "/1," + micro / 600000 % 60 + "/1," + micro % 600000 + "/10000";
    }

    /** Adds or resets a scan path through the scan-paths screen, as the user does. */
    private static List<String> editScanPaths(String added, boolean reset) {
        // Each call opens a new screen, so the rows it shows include what earlier calls saved.
        // Before returning, the screen goes through pause, stop and destroy, as when the user
        // leaves it.
        ActivityController<LocalDirsActivity> controller = Robolectric.buildActivity(LocalDirsActivity.class).setup();
        LocalDirsActivity activity = controller.get();
        if (added != null) {
            activity.findViewById(R.id.addDirButton).performClick();
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // The dialog's input is found by searching its view tree for the first EditText.
            EditText input = findEditText(dialog.getWindow().getDecorView());
            input.setText(added);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        if (reset) {
            activity.findViewById(R.id.resetButton).performClick();
            ShadowLooper.idleMainLooper();
        }
        // Reads the path of every row the screen shows after the edits.
        List<String> shown = new ArrayList<>();
        android.view.ViewGroup rows = activity.findViewById(R.id.pathsContainer);
        for (int i = 0; i < rows.getChildCount(); i++)
            shown.add(((TextView) rows.getChildAt(i).findViewById(R.id.pathInput)).getText().toString());
        controller.pause().stop().destroy();
        return shown;
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null when the tree has
     * none.
     */
    private static EditText findEditText(android.view.View view) {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Runs one scan of the local files the way the service runs it, and waits for its end. */
    private static void scan(PhotoMapService service) throws InterruptedException {
        // The listener is added before refreshSource so the end of this scan is caught, and
        // removed afterwards so later scans don't count down a spent latch.
        CountDownLatch done = new CountDownLatch(1);
        FolderListener listener = new FolderListener() {
            public void onFolderUpdated() { }
            public void onFolderScanned() { done.countDown(); }
            public void onFolderReady() { }
        };
        service.addListener(listener);
        service.refreshSource(5);
        assertTrue(done.await(60, TimeUnit.SECONDS));
        service.removeListener(listener);
    }

    private static List<Integer> counts(List<FolderItem> folders) {
        List<Integer> counts = new ArrayList<>();
        for (FolderItem folder : folders)
            counts.add(folder.getCount());
        // Sorted so that comparisons don't depend on the order in which the store returns folders.
        Collections.sort(counts);
        return counts;
    }

    @Test
    public void scanPathsAreEditedOnTheirScreen() {
        // java.io.File drops the doubled and trailing slashes, so dir is ".../a/b"; the path is
        // typed with a trailing "/", and the screen has to show it as dir.
        String dir = new File(app.getFilesDir(), "a//b/").getPath();
        List<String> shown = editScanPaths(dir + "/", false);
        assertTrue(shown.contains(dir));
        // Reset has to remove the added path.
        shown = editScanPaths(null, true);
        assertTrue(!shown.contains(dir));
    }

    /** Three photos on two days in a scan path, scanned the way the service starts. */
    private ServiceController<PhotoMapService> scanThreePhotos() throws Exception {
        File dir = new File(app.getFilesDir(), "DCIM");
        dir.mkdirs();
        // vienna and graz share a day while paris falls on a day in another year, so groupings by
        // day, month or year give sizes 1 and 2.
        photo(dir, "vienna.jpg", "2024:05:01 10:00:00", 48.2082, 16.3738);
        photo(dir, "graz.jpg", "2024:05:01 15:30:00", 47.0707, 15.4395);
        photo(dir, "paris.jpg", "2023:07:15 09:00:00", 48.8566, 2.3522);
        editScanPaths(dir.getPath(), false);
        ServiceController<PhotoMapService> controller = Robolectric.buildService(PhotoMapService.class).create();
        controller.startCommand(0, 1);
        scan(controller.get());
        return controller;
    }

    /** The folder sizes that MainActivity's list shows for a section of its drawer. */
    private static List<String> shownCounts(MainActivity activity, String section) throws InterruptedException {
        // Clicks the drawer item at the section's position in MainActivity.ACTIONS, then polls up
        // to 100 × 20 ms until the list shows rows.
        activity.onItemClicked(activity.drawerItems.get(List.of(MainActivity.ACTIONS).indexOf(section)));
        List<String> counts = new ArrayList<>();
        for (int tries = 0; tries < 100 && counts.isEmpty(); tries++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            counts = rowSizes(activity);
        }
        Collections.sort(counts);
        return counts;
    }

    /** The size of each row that MainActivity's list shows, top to bottom. */
    static List<String> rowSizes(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Measuring with 0, 0 and then laying out at 1080 × 4000 makes the RecyclerView bind its
        // rows, so their size labels can be read.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        List<String> sizes = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            sizes.add(((TextView) list.getChildAt(i).findViewById(R.id.folder_size)).getText().toString());
        return sizes;
    }

    @Test
    public void mainActivityListsTheScannedFolders() throws Exception {
        ServiceController<PhotoMapService> service = scanThreePhotos();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // All three photos sit in one folder, so folders shows 3, while last, months and years
        // split them into groups of 1 and 2.
        assertEquals(List.of("1", "2"), shownCounts(activity, "last"));
        assertEquals(List.of("3"), shownCounts(activity, "folders"));
        assertEquals(List.of("1", "2"), shownCounts(activity, "months"));
        assertEquals(List.of("1", "2"), shownCounts(activity, "years"));
        service.destroy();
    }

    @Test
    public void scannedPhotosAreIndexedAndRemovedWithTheirPath() throws Exception {
        ServiceController<PhotoMapService> controller = scanThreePhotos();
        PhotoMapService service = controller.get();

        ObjectStore store = ObjectStore.getInstance(app);
        assertEquals(3, store.countObjects());
        // buildItemsFor has to split the three photos into groups of 1 and 2 for each mode asked,
        // in UTC.
        assertEquals(List.of(1, 2), counts(store.buildItemsFor(14, false, utc)));
        assertEquals(List.of(1, 2), counts(store.buildItemsFor(16, false, utc)));
        assertEquals(List.of(1, 2), counts(store.buildItemsFor(17, false, utc)));
        assertEquals(List.of(1, 2), counts(store.buildItemsFor(14, true, utc)));

        // Resetting the scan paths drops DCIM, and the next scan removes all three objects from
        // the store.
        editScanPaths(null, true);
        scan(service);
        assertEquals(0, store.countObjects());
        // The store is released and the service destroyed so that the next test starts without
        // them.
        ObjectStore.release();
        controller.destroy();
    }
}
