/*
 * Exercises the collage and details screens end to end under Robolectric, using small JPEGs it
 * writes itself with an EXIF capture date and GPS position. The folder collage test first indexes
 * a folder through PhotoMapService to get a day folder. It then drives CollageActivity through
 * template choice, save, share, random layout and the template-set popup, checking the pictures
 * and intents that come out. Helpers poll the main looper, read the map from its fragment and
 * search the export folder. A @Before step calls ScanTest.resetStores and empties FileProvider's
 * static root cache so each test starts from its own storage.
 */
package eu.brisario.photomap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.filelist.ObjectFolder;
import app.store2.ObjectStore;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Tag;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import common.ExportFiles;

import eu.brisario.photomap.pro.R;

import folder.FolderItem;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import scanner.FolderListener;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    /**
     * Shared by the helpers and tests for preferences, the files folder and the content resolver.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A JPEG with the EXIF date and position a camera writes. */
    private static File photo(File dir, String name, int color, String date, double latitude, double longitude)
            throws Exception {
        File file = new File(dir, name);
        // A 64x48 picture filled with one colour, so each photo is tiny but still a real JPEG.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The tags are added after compress, which writes a JPEG without them; saveAttributes
        // rewrites the file in place.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, date);
        // EXIF stores degrees, minutes and seconds as rationals; the int cast drops any fraction,
        // so 48 becomes "48/1,0/1,0/1", i.e. 48°0'0".
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, (int) latitude + "/1,0/1,0/1");
        // The references are fixed, so every position lands north of the equator and east of
        // Greenwich.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, (int) longitude + "/1,0/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
        return file;
    }

    /** Indexes the folder the way the service does and returns the day folders. */
    private List<FolderItem> indexDays(File dir) throws Exception {
        // commit writes synchronously, so the scan path is stored before the service is created
        // and reads it.
        app.getSharedPreferences("ScanPaths", Context.MODE_PRIVATE).edit()
                .putStringSet("optionalScanPaths", Set.of(dir.getPath())).commit();
        ServiceController<PhotoMapService> controller = Robolectric.buildService(PhotoMapService.class).create();
        PhotoMapService service = controller.get();
        // Delivers a start command with flags 0 and start id 1, as the system would after
        // startService.
        controller.startCommand(0, 1);
        CountDownLatch done = new CountDownLatch(1);
        // The latch is counted down only by the scanned callback; the updated and ready callbacks
        // are ignored.
        service.addListener(new FolderListener() {
            public void onFolderUpdated() { }
            public void onFolderScanned() { done.countDown(); }
            public void onFolderReady() { }
        });
        // The listener is already registered here, so the completion of this refresh can reach the
        // latch.
        service.refreshSource(5);
        // Fails the test rather than hanging if no scan completes within a minute.
        assertTrue(done.await(60, TimeUnit.SECONDS));
        // The day folders are read before the store is released and the service destroyed.
        List<FolderItem> days = ObjectStore.getInstance(app).buildItemsFor(14, false, TimeZone.getDefault());
        ObjectStore.release();
        controller.destroy();
        return days;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 tries 20 ms apart, about ten seconds, idling the main looper each time so work
        // posted there by background threads gets to run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Rechecks once more so a timeout fails with an assertion instead of returning silently.
        assertTrue(condition.getAsBoolean());
    }

    private static GoogleMap mapOf(CollageActivity activity) {
        MapFragment fragment = (MapFragment) activity.getFragmentManager().findFragmentById(R.id.map_frame);
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        // The callback only stores the map; idling the main looper lets a callback queued there
        // run before the reference is read, otherwise the result is null.
        fragment.getMapAsync(map::set);
        ShadowLooper.idleMainLooper();
        return map.get();
    }

    /** The collage view inside its container; its layout size is the size of the saved picture. */
    private static ViewGroup.LayoutParams collageSize(CollageActivity activity) {
        ViewGroup container = activity.findViewById(R.id.collage_container);
        // Exactly one child is expected, the current collage, so its layout params describe the
        // whole picture.
        assertEquals(1, container.getChildCount());
        return container.getChildAt(0).getLayoutParams();
    }

    private static File newestJpeg(File dir, long after) {
        File newest = null;
        // listFiles returns null when the folder is missing or unreadable, which yields null here.
        File[] files = dir.listFiles();
        if (files != null)
            for (File f : files)
                if (f.getName().endsWith(".jpg") && f.lastModified() >= after && f.length() > 0
                        && (newest == null || f.lastModified() >= newest.lastModified()))
                    newest = f;
        return newest;
    }

    @org.junit.Before
    public void clearFileProviderRoots() throws Exception {
        // Resetting the stores first keeps state from an earlier test out of this one.
        ScanTest.resetStores();
        // FileProvider keeps each authority's roots in a static cache, but every test has its own
        // external storage folder.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // The field is private, so reflection is the only way to reach the cache.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void folderCollageSavesAndSharesAJpegOfTheChosenTemplate() throws Exception {
        File dir = new File(app.getFilesDir(), "DCIM");
        dir.mkdirs();
        // Three photos with times on the same day, so indexing yields exactly one day folder.
        photo(dir, "a.jpg", Color.RED, "2024:05:01 10:00:00", 48, 16);
        photo(dir, "b.jpg", Color.GREEN, "2024:05:01 11:00:00", 47, 15);
        photo(dir, "c.jpg", Color.BLUE, "2024:05:01 12:00:00", 46, 14);
        List<FolderItem> days = indexDays(dir);
        assertEquals(1, days.size());

        // FolderActions opens the collage of a folder so.
        Intent intent = new Intent(app, CollageActivity.class)
                .putExtra("objectFolder", ((ObjectFolder) days.get(0)).getFolder());
        // setup runs create, start, resume and the first layout pass.
        ActivityController<CollageActivity> controller = Robolectric.buildActivity(CollageActivity.class, intent).setup();
        CollageActivity activity = controller.get();
        // Lets work the activity posted during setup finish before the assertions.
        ShadowLooper.idleMainLooper();
        // The one-time notice, then template set 1 (map and photos): with 3 photos, 4 layouts at 5 ratios.
        assertNotNull(activity.getFragmentManager().findFragmentByTag("Geo Photo Collage Dialog"));
        LinearLayout templates = activity.findViewById(R.id.template_list);
        // 4 layouts times 5 ratios gives 20 thumbnails.
        assertEquals(20, templates.getChildCount());
        ViewGroup.LayoutParams size = collageSize(activity);
        // The first template is square, so the collage width equals its height.
        assertEquals(size.width, size.height);
        // The map cell marks the position of the photo shown beside it.
        await(() -> mapOf(activity).getMarkers().size() == 1);

        // The fifth thumbnail is the first layout at width:height 3:4.
        templates.getChildAt(4).performClick();
        ShadowLooper.idleMainLooper();
        size = collageSize(activity);
        // The tolerance absorbs rounding of pixel sizes, e.g. 768 by 1024 gives exactly 0.75.
        assertEquals(0.75, size.width / (double) size.height, 0.01);
        await(() -> mapOf(activity).getMarkers().size() == 1);

        File exportDir = ExportFiles.getFolder("PhotoMap");
        // Two seconds of slack so a picture saved right after the click still counts if its
        // modification time is rounded down.
        long start = System.currentTimeMillis() - 2000;
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_save));
        await(() -> newestJpeg(exportDir, start) != null);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the header is decoded, filling outWidth, outHeight and outMimeType without
        // allocating pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(newestJpeg(exportDir, start).getPath(), bounds);
        assertEquals("image/jpeg", bounds.outMimeType);
        // The saved picture has the collage view's layout size, not a scaled copy.
        assertEquals(size.width, bounds.outWidth);
        assertEquals(size.height, bounds.outHeight);

        // Share saves another picture and offers it to other apps.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_share));
        // Saving for share happens in the background, so this waits until an activity start has
        // been recorded.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The started activity is a chooser; the actual send intent travels inside it as
        // EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // Without the read grant the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        // Opening the content URI through the resolver goes through FileProvider, whose roots the
        // @Before step reset for this test's storage.
        try (java.io.InputStream in = app.getContentResolver().openInputStream(shared)) {
            Bitmap picture = BitmapFactory.decodeStream(in);
            assertEquals(size.width, picture.getWidth());
            assertEquals(size.height, picture.getHeight());
        }

        // The random button lays out one of the layouts of the set.
        View before = ((ViewGroup) activity.findViewById(R.id.collage_container)).getChildAt(0);
        activity.findViewById(R.id.random_template_button).performClick();
        ShadowLooper.idleMainLooper();
        // Compares view identity: a new layout replaces the child even if it happens to look the
        // same.
        assertTrue(before != ((ViewGroup) activity.findViewById(R.id.collage_container)).getChildAt(0));
        size = collageSize(activity);
        double ratio = size.width / (double) size.height;
        boolean known = false;
        // The five ratios are square, 3:4, 2:3, 4:3 and 3:2; the new collage must match one of
        // them within 0.01.
        for (double r : new double[] {1, 3.0 / 4, 2.0 / 3, 4.0 / 3, 3.0 / 2})
            known |= Math.abs(ratio - r) < 0.01;
        assertTrue(known);
        // The popup offers the route once the new template's map is ready.
        Field map = app.render.MapCollageActivity.class.getDeclaredField("googleMap");
        map.setAccessible(true);
        await(() -> {
            try {
                return map.get(activity) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });

        // The popup switches to set 2 (photos only): 5 layouts fit 3 photos, at 5 ratios.
        activity.findViewById(R.id.menu_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        // The checked state reflects the set picked earlier, still set 1.
        assertTrue(menu.findItem(R.id.set1).isChecked());
        assertTrue(menu.findItem(R.id.set4).isEnabled());
        assertTrue(menu.findItem(R.id.menu_route).isChecked());
        // The handler is called directly with the menu item instead of clicking inside the popup.
        activity.onMenuItemClick(menu.findItem(R.id.set2));
        // 5 layouts times 5 ratios gives 25 thumbnails.
        assertEquals(25, templates.getChildCount());
        // The chosen set is persisted in the activity's own preferences.
        assertEquals(2, activity.getPreferences(Context.MODE_PRIVATE).getInt("templateSet", 0));
        // Set 3 puts the folder's name in a title band above map and photos.
        activity.onMenuItemClick(menu.findItem(R.id.set3));
        // Picking the first thumbnail of set 3 builds a collage with the title band.
        templates.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        // The title text must equal the day folder's name.
        TextView title = findText(activity.findViewById(R.id.collage_container), days.get(0).getName());
        assertNotNull(title);
        controller.pause().stop().destroy();
    }

    private static TextView findText(View view, String text) {
        // Depth-first search in child order; the first matching TextView wins and null means none
        // was found.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void collageOfPickedPhotosOffersOnlyTheSetsThatNeedNoFolder() throws Exception {
        // Photos handed over as URIs instead of a folder.
        File dir = new File(app.getFilesDir(), "picked");
        dir.mkdirs();
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.fromFile(photo(dir, "one.jpg", Color.RED, "2024:05:02 10:00:00", 48, 16)));
        // A stored folder-only set (4) falls back by two to its folderless twin (2).
        app.getSharedPreferences(CollageActivity.class.getName(), Context.MODE_PRIVATE).edit()
                .putInt("templateSet", 4).putBoolean("showGeoPhotoCollageDialog", false).commit();

        // The gallery's collage item passes the current photo so.
        Intent intent = new Intent(app, CollageActivity.class).putExtra("uris", uris);
        ActivityController<CollageActivity> controller = Robolectric.buildActivity(CollageActivity.class, intent).setup();
        CollageActivity activity = controller.get();
        ShadowLooper.idleMainLooper();
        // The stored 4 has been replaced by 2, since sets needing a folder are unavailable without
        // one.
        assertEquals(2, activity.getPreferences(Context.MODE_PRIVATE).getInt("templateSet", 0));
        assertEquals(null, activity.getFragmentManager().findFragmentByTag("Geo Photo Collage Dialog"));
        // One photo: only the single-photo layout of set 2, at 5 ratios.
        assertEquals(5, ((ViewGroup) activity.findViewById(R.id.template_list)).getChildCount());
        activity.findViewById(R.id.menu_button).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertFalse(menu.findItem(R.id.set3).isEnabled());
        assertFalse(menu.findItem(R.id.set4).isEnabled());
        // Without a map cell, route and map type do not apply.
        assertFalse(menu.findItem(R.id.menu_route).isEnabled());
        controller.pause().stop().destroy();

        // Without photos there is nothing to lay out and the screen closes.
        ActivityController<CollageActivity> empty = Robolectric.buildActivity(CollageActivity.class,
                new Intent(app, CollageActivity.class).putExtra("uris", new ArrayList<Uri>())).setup();
        assertTrue(empty.get().isFinishing());
    }

    @Test
    public void detailsScreenListsFileDataAndEveryMetadataTag() throws Exception {
        File dir = new File(app.getFilesDir(), "info");
        dir.mkdirs();
        File file = photo(dir, "info.jpg", Color.YELLOW, "2024:05:03 09:30:00", 48, 16);

        // The gallery's details button opens the details screen so.
        Intent intent = new Intent(app, PhotoMetadataActivity.class).putExtra("uri", Uri.fromFile(file));
        ActivityController<PhotoMetadataActivity> controller =
                Robolectric.buildActivity(PhotoMetadataActivity.class, intent).setup();
        ViewGroup container = controller.get().findViewById(R.id.info_container);
        // More than the five file rows means metadata rows have started to appear.
        await(() -> container.getChildCount() > 5);

        List<String> expected = new ArrayList<>();
        // The expected rows mirror the screen: a File header, four file rows, then one header per
        // metadata directory followed by its tags.
        expected.add("File");
        expected.add("URI=" + Uri.fromFile(file));
        expected.add("Path=" + file.getPath());
        // Megabytes use 1e6 bytes with two decimals in the default locale, e.g. 12345 bytes shows
        // "0.01 MB (12345 bytes)".
        expected.add("Size=" + String.format("%.2f", file.length() / 1e6) + " MB (" + file.length() + " bytes)");
        // SimpleDateFormat with no pattern uses the default locale's short date and time format.
        expected.add("Last Modified=" + new java.text.SimpleDateFormat().format(new java.util.Date(file.lastModified())));
        for (Directory directory : ImageMetadataReader.readMetadata(file).getDirectories()) {
            // The library's own File directory is skipped, since the screen's File section
            // replaces it.
            if (directory.getName().equals("File"))
                continue;
            expected.add(directory.getName());
            for (Tag tag : directory.getTags())
                expected.add(tag.getTagName() + "=" + tag.getDescription());
        }
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            View row = container.getChildAt(i);
            // A header row has a header title; any other row is read as name and value and joined
            // with "=".
            TextView header = row.findViewById(R.id.header_title);
            shown.add(header != null ? header.getText().toString()
                    : ((TextView) row.findViewById(R.id.row_name)).getText() + "="
                            + ((TextView) row.findViewById(R.id.row_value)).getText());
        }
        assertEquals(expected, shown);
        // The EXIF date written by photo appears verbatim, and the GPS directory exists because of
        // the written position.
        assertTrue(shown.contains("Date/Time Original=2024:05:03 09:30:00"));
        assertTrue(shown.contains("GPS"));
        controller.pause().stop().destroy();

        // A file without metadata still shows its size and date.
        File text = new File(dir, "notes.txt");
        try (FileOutputStream out = new FileOutputStream(text)) {
            // Plain text has no image metadata for the reader to find.
            out.write("no picture".getBytes());
        }
        ActivityController<PhotoMetadataActivity> plain = Robolectric.buildActivity(PhotoMetadataActivity.class,
                new Intent(app, PhotoMetadataActivity.class).putExtra("uri", Uri.fromFile(text))).setup();
        ViewGroup rows = plain.get().findViewById(R.id.info_container);
        // Five rows are the File header and its four rows.
        await(() -> rows.getChildCount() == 5);
        // A pause and one more idle give any late rows time to arrive, so the count proves nothing
        // more is added.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals(5, rows.getChildCount());
        plain.pause().stop().destroy();
    }
}
