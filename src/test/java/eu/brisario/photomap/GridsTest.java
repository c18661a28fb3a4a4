/*
 * Drives the photo grid, map-cluster grid, gallery and main list screens under Robolectric against
 * a real photo index, checking sort orders, pick and cover modes, day and month flings, selection
 * actions, gallery buttons and menu, positions estimated from a track log, file viewing and the
 * main options menu. setUp binds an unstarted PhotoMapService and creates the photo folder.
 * Helpers write small JPEGs, index them through ObjectStore, and open screens through controllers
 * kept in opened for tearDown. waitFor pumps the main looper while background loaders post
 * results, and shownNames reads a grid's order by tapping each tile. The store outlives single
 * tests, so each test files its photos under a month of its own and pairs every getInstance with a
 * release.
 */
package eu.brisario.photomap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ResolveInfo;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import androidx.recyclerview.widget.RecyclerView;

import app.filelist.FileListAdapter;
import app.filelist.ObjectFolder;
import app.store2.MonthFolderCreator;
import app.store2.ObjectStore;
import app.store2.SyncItem;
import app.track.DistanceStore;
import app.track.TrackPoint;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import cursor.MediaCursor;

import dates.DayFilter;

import eu.brisario.android.commons.gallery.GalleryView;
import eu.brisario.photomap.pro.R;

import folder.FolderItem;

import geo.GeoPoint;

import media.MediaObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Robolectric simulates Android inside this JVM, so screens, dialogs, services and the looper are
 * driven directly; loader threads still run on their own, which is why the tests poll with
 * waitFor.
 */
@RunWith(RobolectricTestRunner.class)
public class GridsTest {

    /**
     * Parses the test times and builds the folders, matching the pref_time_zone value setUp
     * writes, so each photo lands on the day its test string names.
     */
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * The simulated application; its shadow records the activities and services the screens start,
     * and it supplies files dir, preferences and strings.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created but not started; viewingAPhotoFileOpensItsFolderAtIt is the only test that starts it
     * and destroys it.
     */
    private ServiceController<PhotoMapService> service;
    /**
     * Every screen opened through open, or added by hand, is kept here so tearDown can pause, stop
     * and destroy it; a test that closes one itself removes it first so it is not destroyed twice.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Every test JPEG is written here, and its file Uri is what the index, the screens' results
     * and the assertions compare.
     */
    private File dir;

    @Before
    public void setUp() {
        // Robolectric's native graphics set up their NIO buffer classes on first use, and two
        // threads doing that at once abort the JVM; here the main thread does it before the
        // gallery's loader threads start.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        // Every test starts with the program's zone at UTC, which also undoes the Auckland value
        // the fling test writes; commit writes synchronously.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_time_zone", "UTC").commit();
        // The screens bind PhotoMapService; it is not started, so no scan replaces the test's index.
        service = Robolectric.buildService(PhotoMapService.class).create();
        // Every bindService for this component gets the service's own binder, so the screens
        // connect as if it were running.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PhotoMapService.class),
                service.get().onBind(new Intent(app, PhotoMapService.class)));
        // Made before any JPEG is written, since FileOutputStream does not create missing parent
        // folders.
        dir = new File(app.getFilesDir(), "DCIM");
        dir.mkdirs();
    }

    /**
     * Controllers are torn down in the order they were opened.
     */
    @After
    public void tearDown() {
        // The service is not destroyed: it was never started, and its onDestroy gives back the
        // store reference that onStartCommand takes.
        for (ActivityController<?> controller : opened)
            controller.pause().stop().destroy();
    }

    /** A small JPEG in the photo folder, taken at the time (yyyy-MM-dd HH:mm). */
    private Uri jpeg(String name, String time) throws Exception {
        File file = new File(dir, name);
        // A 64 by 48 bitmap of one colour keeps the file small while it stays a real, decodable
        // JPEG for the grid and gallery.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90; the stream is closed by the try block before ExifInterface reads the
            // file, so the tag goes into a complete JPEG.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The time the camera wrote, so a scan of the file agrees with the index.
        ExifInterface exif = new ExifInterface(file.getPath());
        // Turns the test text into EXIF's colon form: "2024-03-01 09:00" becomes "2024:03:01
        // 09:00", then "2024:03:01 09:00:00"; the tag holds no zone.
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, time.replace('-', ':') + ":00");
        // Rewrites the file in place with the new tag.
        exif.saveAttributes();
        // The same file Uri that object, the result checks and the gallery checks build, so they
        // compare equal.
        return Uri.fromFile(file);
    }

    /**
     * Reads the same yyyy-MM-dd HH:mm text as a UTC instant; for example "2024-03-01 09:00" is
     * 09:00 UTC that day, whatever the device's default zone.
     */
    private static java.util.Date time(String text) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        format.setTimeZone(UTC);
        return format.parse(text);
    }

    /**
     * Indexes photos the way the scanner does, with their EXIF time (exact) and position:
     * {name, time, latitude, longitude} each.
     */
    private void storePhotos(Object[]... photos) throws Exception {
        List<SyncItem> items = new ArrayList<>();
        // Each entry becomes one SyncItem of the device node: its JPEG is written first, the name
        // serves as the title, and a null latitude gives no GeoPoint, so p[3] is then not read.
        for (Object[] p : photos)
            items.add(new SyncItem(PhotoMapService.DEVICE, jpeg((String) p[0], (String) p[1]), (String) p[0], time((String) p[1]),
                    true, false, p[2] == null ? null : new GeoPoint((Double) p[2], (Double) p[3])));
        // Every getInstance in this class is matched by ObjectStore.release once its store work is
        // done.
        ObjectStore store = ObjectStore.getInstance(app);
        // All items go in with one call, so a screen opened afterwards finds all of them.
        store.storePhotos(items);
        ObjectStore.release();
    }

    /**
     * The store stays open from test to test (its preview loader holds it), so each test files
     * its photos under a month of its own.
     */
    private static final AtomicInteger MONTHS = new AtomicInteger();
    /**
     * JUnit makes a new instance for each test, so each test takes the next number; the instance
     * that gets 3 files its photos under 2024-03. Which test gets which month depends on run
     * order.
     */
    private final int month = MONTHS.incrementAndGet();

    /** Three photos of the first day of the test's month and one of the next day. */
    private Object[][] photos() {
        // Names and times are in different orders, so the sorts give different lists: oldest first
        // is c 09:00, b 10:00, a 11:00, while name order is a, b, c. The coordinates are what the
        // distance sorts measure from the device in Graz.
        return new Object[][]{
                {"c.jpg", day(1) + " 09:00", 48.2082, 16.3738},   // Vienna
                {"a.jpg", day(1) + " 11:00", 48.8566, 2.3522},    // Paris
                {"b.jpg", day(1) + " 10:00", 47.0707, 15.4395},   // Graz
                {"d.jpg", day(2) + " 08:00", 41.9028, 12.4964}};  // Rome
    }

    /**
     * Zero-padded date text in the test's month; day(2) with month 3 gives "2024-03-02". It is
     * both the prefix of the photo times and the key dayFolder matches.
     */
    private String day(int day) {
        return String.format(Locale.US, "2024-%02d-%02d", month, day);
    }

    /** The folder of the day of the test's month, as the folder list offers it. */
    private FolderItem dayFolder(int day) {
        ObjectStore store = ObjectStore.getInstance(app);
        // The folder list as it is built for UTC; its day folders carry a DayFilter whose day text
        // has the form day() writes.
        List<FolderItem> days = store.buildItemsFor(14, false, UTC);
        ObjectStore.release();
        // The cast expects a DayFilter on every returned folder; the first folder whose day
        // matches is returned.
        for (FolderItem folder : days)
            if (((DayFilter) folder.getFilter()).getDay().equals(day(day)))
                return folder;
        // No folder means no photo was indexed under that day; the message is the day text.
        throw new AssertionError(day(day));
    }

    /**
     * Checks the condition up to 500 times, running the main looper's pending work and sleeping 10
     * ms between checks, so at least about five seconds pass before a timeout fails.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            // Delivers what loader threads posted to the main thread; without it the screens'
            // state would not change between checks.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // The last check turns a timeout into a failed assertion rather than a silent pass.
        assertTrue(condition.getAsBoolean());
    }

    /** Starts the screen with the intent its caller started. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Intent intent) {
        ActivityController<T> controller;
        try {
            // The screen class comes from the intent's component name, so the helper opens
            // whatever the caller started; setup runs create, start, post-create, resume and
            // visible.
            controller = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        } catch (ClassNotFoundException e) {
            // An intent that names an unknown class fails the test.
            throw new AssertionError(e);
        }
        opened.add(controller);
        return controller.get();
    }

    /** Opens the grid of the folder as FolderActions does when a folder with media is tapped. */
    private PhotoGridActivity openGrid(FolderItem folder) throws Exception {
        // Any activity can call openPhotoGrid; the shadow of this bare one records the started
        // intent instead of launching it.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        FolderActions.openPhotoGrid(caller, (ObjectFolder) folder);
        PhotoGridActivity grid = open(shadowOf(caller).getNextStartedActivity());
        // Returns only once the list is visible, which the tests take as the point where the grid
        // shows its objects.
        waitFor(() -> list(grid).getVisibility() == View.VISIBLE);
        return grid;
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recyclerView);
    }

    /** The tile at the position, laid out. */
    private static View tile(Activity activity, int position) {
        RecyclerView list = list(activity);
        // Scrolling first lets a position past the first screenful get a view holder.
        list.scrollToPosition(position);
        // Measuring and laying out at 1080 by 1920 binds the holders around the scrolled position;
        // a position with no bound holder gives null, and reading itemView then throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The names of the objects the list shows, top to bottom, read by tapping each tile. */
    private List<String> shownNames(ObjectGridActivity grid) {
        RecyclerView list = list(grid);
        List<String> names = new ArrayList<>();
        // The count comes from the adapter rather than the children, so tiles off screen are
        // reached through tile's scrolling.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Outside selection mode a tap starts the viewer with the tile's object, which is what
            // identifies the tile.
            tile(grid, i).performClick();
            // Reading the recorded intent also removes it, so each tap's intent is read on its
            // own.
            Intent intent = shadowOf(grid).getNextStartedActivity();
            // objectReference carries the MediaObject; name turns it into the stored title.
            names.add(name((MediaObject) intent.getSerializableExtra("objectReference")));
        }
        return names;
    }

    private String name(MediaObject object) {
        ObjectStore store = ObjectStore.getInstance(app);
        // The cursor's first row is the stored record of that object, whose title is the file name
        // storePhotos gave it.
        MediaCursor cursor = store.queryObjectById(object);
        assertTrue(cursor.moveToFirst());
        String title = cursor.getTitle();
        // Closed and released before returning, so the store is not held between taps.
        cursor.close();
        ObjectStore.release();
        return title;
    }

    /** The options menu as the screen creates and prepares it. */
    private static Menu optionsMenu(Activity activity) {
        // A PopupMenu provides an empty Menu the screen can inflate into; the null anchor does no
        // harm because the popup is never shown.
        Menu menu = new PopupMenu(activity, null).getMenu();
        // Create and then prepare, in the framework's order, so visibility set in
        // onPrepareOptionsMenu is applied.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Chooses the sort item of the options menu and waits for the list to show that order. */
    private List<String> sortBy(ObjectGridActivity grid, int menuItem, int sortMode) throws Exception {
        // clickMenuItem returns false when the screen has no such item, which fails the assertion.
        assertTrue(shadowOf(grid).clickMenuItem(menuItem));
        // The adapter reports the new sort mode number before the names are read; the caller
        // passes the number that item sets.
        waitFor(() -> ((FileListAdapter) list(grid).getAdapter()).getSortMode() == sortMode);
        return shownNames(grid);
    }

    /** The device was last located in Graz. */
    private void locateDeviceInGraz() {
        // The permission is granted before the fix is set, since reading the last known location
        // needs it.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(47.0707);
        location.setLongitude(15.4395);
        location.setTime(System.currentTimeMillis());
        // Set for the GPS provider only.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    @Test
    public void folderGridShowsTheDayInEachSortOrder() throws Exception {
        storePhotos(photos());
        // Set before the grid opens, so distances run from Graz: b.jpg 0 km, c.jpg in Vienna about
        // 145 km, a.jpg in Paris about 1000 km. That gives b, c, a shortest first and a, c, b
        // longest first.
        locateDeviceInGraz();
        PhotoGridActivity grid = openGrid(dayFolder(1));
        // The subtitle is the count and the plural word from resources: three day-one photos give
        // "3 " plus part_objects, since d.jpg is on day 2.
        assertEquals("3 " + app.getString(R.string.part_objects), grid.getSupportActionBar().getSubtitle());
        // Oldest first until another order is chosen.
        assertEquals(List.of("c.jpg", "b.jpg", "a.jpg"), shownNames(grid));
        // Each call picks a menu item, waits for its mode number, then reads the tiles; newest
        // first reverses the times to a 11:00, b 10:00, c 09:00.
        assertEquals(List.of("a.jpg", "b.jpg", "c.jpg"), sortBy(grid, R.id.menu_sort_by_date_newest_first, 0));
        assertEquals(List.of("b.jpg", "c.jpg", "a.jpg"), sortBy(grid, R.id.menu_sort_by_distance_shortest_first, 2));
        assertEquals(List.of("a.jpg", "c.jpg", "b.jpg"), sortBy(grid, R.id.menu_sort_by_distance_longest_first, 3));
        // Name sorts compare the titles, which are the file names.
        assertEquals(List.of("a.jpg", "b.jpg", "c.jpg"), sortBy(grid, R.id.menu_sort_by_name_a_z, 4));
        assertEquals(List.of("c.jpg", "b.jpg", "a.jpg"), sortBy(grid, R.id.menu_sort_by_name_z_a, 5));
        // Choosing oldest first again ends on the order the screen started with.
        assertEquals(List.of("c.jpg", "b.jpg", "a.jpg"), sortBy(grid, R.id.menu_sort_by_date_oldest_first, 1));
    }

    @Test
    public void pickModesReturnThePhoto() throws Exception {
        storePhotos(photos());
        // The scanner files videos through storePhotoInfos.
        ObjectStore store = ObjectStore.getInstance(app);
        // Stored without a position at 12:00, so in oldest-first order it comes after the three
        // photos as tile 3.
        store.storePhotoInfos(PhotoMapService.DEVICE, Uri.fromFile(new File(dir, "v.mp4")).toString(), "v.mp4",
                time(day(1) + " 12:00"), true, false, null);
        ObjectStore.release();
        FolderItem day = dayFolder(1);

        // A folder opened while another app picks content returns the tapped photo's Uri.
        Activity picker = Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_GET_CONTENT)).setup().get();
        // The caller's GET_CONTENT action makes openPhotoGrid start the grid for a result.
        FolderActions.openPhotoGrid(picker, (ObjectFolder) day);
        ShadowActivity.IntentForResult request = shadowOf(picker).getNextStartedActivityForResult();
        // The pick path's request code; the cover path below uses a different one.
        assertEquals(20484, request.requestCode);
        PhotoGridActivity grid = open(request.intent);
        waitFor(() -> list(grid).getVisibility() == View.VISIBLE);
        // A video is played in the gallery instead.
        tile(grid, 3).performClick();
        // A video tap does not end the pick: the grid stays open and starts the gallery.
        assertTrue(!grid.isFinishing());
        assertEquals(MediaGalleryActivity.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
        // Tile 0 is c.jpg, the 09:00 photo in oldest-first order.
        tile(grid, 0).performClick();
        assertTrue(grid.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(grid).getResultCode());
        // The result's data is the photo's file Uri.
        assertEquals(Uri.fromFile(new File(dir, "c.jpg")), shadowOf(grid).getResultIntent().getData());

        // "Set preview" in the folder's popup opens the grid to pick the folder's cover.
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        // Shows the day folder's popup anchored on the window's decor view; the shadow then
        // supplies the latest popup.
        FolderActions.instance.showItemMenu(main, day, true, UTC, main.getWindow().getDecorView());
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the item, as a tap on it would call it.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_set_preview));
        request = shadowOf(main).getNextStartedActivityForResult();
        // The cover pick has its own request code.
        assertEquals(20585, request.requestCode);
        PhotoGridActivity previewGrid = open(request.intent);
        waitFor(() -> list(previewGrid).getVisibility() == View.VISIBLE);
        // While a cover is picked, the view-mode item is hidden.
        assertTrue(!optionsMenu(previewGrid).findItem(R.id.menu_view_mode).isVisible());
        // Tile 1 is b.jpg; here too a photo tap finishes the screen with RESULT_OK.
        tile(previewGrid, 1).performClick();
        assertTrue(previewGrid.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(previewGrid).getResultCode());
    }

    @Test
    public void flingMovesToTheNextOrPreviousDay() throws Exception {
        storePhotos(photos());
        PhotoGridActivity grid = openGrid(dayFolder(1));
        // A fast fling to the left shows the next day.
        fling(list(grid), -1);
        // Day two holds only d.jpg, so a count of one means the grid has reloaded for the next
        // day.
        waitFor(() -> list(grid).getAdapter().getItemCount() == 1);
        // The title becomes the next day folder's name.
        assertEquals(dayFolder(2).getName(), grid.getSupportActionBar().getTitle());
        // One object uses the singular resource part_object.
        assertEquals("1 " + app.getString(R.string.part_object), grid.getSupportActionBar().getSubtitle());
        assertEquals(List.of("d.jpg"), shownNames(grid));
        // ...and one to the right the day before.
        fling(list(grid), 1);
        // Back on day one, with its three photos.
        waitFor(() -> list(grid).getAdapter().getItemCount() == 3);
        assertEquals(dayFolder(1).getName(), grid.getSupportActionBar().getTitle());

        // A month grid moves by the months of the program's zone (Auckland, UTC+13 in March),
        // also when the device keeps UTC.
        TimeZone device = TimeZone.getDefault();
        // With the JVM default at UTC, only the zone preference can put the late-March photo into
        // March; the old default comes back in finally.
        TimeZone.setDefault(UTC);
        TimeZone auckland = TimeZone.getTimeZone("Pacific/Auckland");
        // The month folders follow this preference; setUp writes UTC again before the next test.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_time_zone", auckland.getID()).commit();
        try {
            // These dates sit near a month's end, so the zone decides the month: 2023-03-30 10:00
            // UTC is 23:00 the same day in Auckland, still March, and the two April photos stay on
            // April 10 and 11 there.
            storePhotos(new Object[]{"march.jpg", "2023-03-30 10:00", null, null},
                    new Object[]{"april1.jpg", "2023-04-10 10:00", null, null}, new Object[]{"april2.jpg", "2023-04-11 10:00", null, null});
            // A March folder in Auckland's zone, built from a mid-month instant well inside the
            // month.
            PhotoGridActivity months = openGrid(new MonthFolderCreator(auckland).createFolder(time("2023-03-15 00:00")));
            // Only the March photo; the other photos of this class are all dated 2024.
            assertEquals(List.of("march.jpg"), shownNames(months));
            // A left fling moves to the next month.
            fling(list(months), -1);
            waitFor(() -> list(months).getAdapter().getItemCount() == 2);
            // The title is the April folder's name.
            assertEquals(new MonthFolderCreator(auckland).createFolder(time("2023-04-15 00:00")).getName(),
                    months.getSupportActionBar().getTitle());
        } finally {
            TimeZone.setDefault(device);
        }
    }

    /** A horizontal swipe of 900 pixels in 60 ms, to the right for direction 1. */
    private static void fling(View view, int direction) {
        // All events share the down time t, as the events of one gesture do.
        long t = SystemClock.uptimeMillis();
        // A rightward fling starts at x 100 and a leftward one at 1000, so each travels 900
        // pixels.
        float start = direction > 0 ? 100 : 1000;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, start, 500, 0));
        // Six moves of 150 pixels, 10 ms apart; for direction -1 x runs 850, 700, 550, 400, 250,
        // 100, which is 15 pixels per millisecond.
        for (int i = 1; i <= 6; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, start + direction * 150 * i, 500, 0));
        // The up event lands where the last move ended, 60 ms after the down, so the release speed
        // stays high.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, start + direction * 900, 500, 0));
    }

    /** The grid's running selection mode. */
    private static ActionMode actionMode(ObjectGridActivity grid) throws Exception {
        // The selection mode is a private field of ObjectGridActivity, read by reflection; it is
        // null once the mode has ended, which the tests check.
        java.lang.reflect.Field field = ObjectGridActivity.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(grid);
    }

    /** Clicks an item of the selection mode's menu. */
    private static void clickAction(ObjectGridActivity grid, int id) throws Exception {
        ActionMode mode = actionMode(grid);
        // performIdentifierAction returns true only when the mode's menu has the item and handles
        // it.
        assertTrue(mode.getMenu().performIdentifierAction(id, 0));
        // Runs the work the action posted, such as started screens or shown dialogs.
        ShadowLooper.idleMainLooper();
    }

    /** The operation the screen started in the background service, with its objects. */
    private Intent startedOperation(int operation) {
        // Runs pending start requests first.
        ShadowLooper.idleMainLooper();
        Intent service = shadowOf(app).getNextStartedService();
        // Skips other started services until the operation service; none left fails the next
        // assertion.
        while (service != null && !ObjectOperationIntentService.class.getName().equals(service.getComponent().getClassName()))
            service = shadowOf(app).getNextStartedService();
        assertNotNull(service);
        // A missing operation extra reads as 0, a number none of these tests expects.
        assertEquals(operation, service.getIntExtra("operation", 0));
        return service;
    }

    @Test
    public void selectionModeActsOnTheSelectedObjects() throws Exception {
        storePhotos(photos());
        PhotoGridActivity grid = openGrid(dayFolder(1));
        // A long press selects the tile and starts the selection; taps add tiles to it.
        assertTrue(tile(grid, 0).performLongClick());
        // Tile 2 is a.jpg; in selection mode the tap adds it rather than opening the viewer.
        tile(grid, 2).performClick();
        // The tile's check mark shows the selection.
        assertEquals(View.VISIBLE, tile(grid, 2).findViewById(R.id.checked).getVisibility());
        // Tile 0 (c.jpg) and tile 2 (a.jpg) make two.
        assertEquals("2 " + app.getString(R.string.part_objects), actionMode(grid).getSubtitle());
        // Neither tap started a screen.
        assertNull(shadowOf(grid).getNextStartedActivity());

        // Collage: the screen starts it with the photos' Uris.
        clickAction(grid, R.id.menu_collage);
        Intent collage = shadowOf(grid).getNextStartedActivity();
        assertEquals(CollageActivity.class.getName(), collage.getComponent().getClassName());
        // Both selected photos are passed, a.jpg among them.
        assertEquals(2, collage.<Uri>getParcelableArrayListExtra("uris").size());
        assertTrue(collage.<Uri>getParcelableArrayListExtra("uris").contains(Uri.fromFile(new File(dir, "a.jpg"))));

        // Remove geo positions runs the service's geo operation and ends the selection.
        clickAction(grid, R.id.menu_remove_geo_data);
        // The objects extra is a serializable collection of the two selected objects, sent with
        // the number of the geo operation.
        assertEquals(2, ((Collection<?>) startedOperation(5).getSerializableExtra("objects")).size());
        // The geo action ends the selection mode and clears the check marks.
        assertNull(actionMode(grid));
        assertEquals(View.INVISIBLE, tile(grid, 2).findViewById(R.id.checked).getVisibility());

        // Copy goes through the folder picker; its answer starts the copy.
        assertTrue(tile(grid, 1).performLongClick());
        // Select all takes every object of the grid, three here, whichever tile started the mode.
        clickAction(grid, R.id.menu_select_all);
        assertEquals("3 " + app.getString(R.string.part_objects), actionMode(grid).getSubtitle());
        // Copy needs a destination, so it first starts the folder picker for a result.
        clickAction(grid, R.id.menu_copy);
        ShadowActivity.IntentForResult pick = shadowOf(grid).getNextStartedActivityForResult();
        assertEquals(FolderPickerActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(3846, pick.requestCode);
        // The picker's answer is built by hand: the objects it was given plus a destination folder
        // Uri, here the cache dir.
        Intent picked = new Intent().putExtra("objects", pick.intent.getSerializableExtra("objects"))
                .putExtra("uri", Uri.fromFile(app.getCacheDir()).toString());
        // Handing the result to the grid is what starts the copy operation.
        shadowOf(grid).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        Intent copy = startedOperation(1);
        assertEquals(3, ((Collection<?>) copy.getSerializableExtra("objects")).size());

        // Delete asks first.
        assertTrue(tile(grid, 1).performLongClick());
        // A long press on tile 1 (b.jpg) alone, then delete, which shows a confirmation dialog
        // before deleting.
        clickAction(grid, R.id.menu_delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button confirms; the looper run delivers the click's work.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Only b.jpg is sent for deletion, and the delete ends the selection mode.
        assertEquals(1, ((Collection<?>) startedOperation(3).getSerializableExtra("objects")).size());
        assertNull(actionMode(grid));

        // Gallery shows the selection as a folder of its own.
        assertTrue(tile(grid, 0).performLongClick());
        // Tile 0 and tile 1 give two objects.
        tile(grid, 1).performClick();
        clickAction(grid, R.id.menu_gallery);
        Intent gallery = shadowOf(grid).getNextStartedActivity();
        assertEquals(MediaGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // The gallery gets the selection as an ObjectFolder of its own, counting two.
        assertEquals(2, ((ObjectFolder) gallery.getParcelableExtra("objectFolder")).getCount());
    }

    @Test
    public void selectAllBeforeTheGridHasItsObjects() throws Exception {
        storePhotos(photos());
        // Built before the lock below is taken.
        FolderItem day = dayFolder(1);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        FolderActions.openPhotoGrid(caller, (ObjectFolder) day);
        // This reference is held across the synchronized block and given back after it.
        ObjectStore store = ObjectStore.getInstance(app);
        PhotoGridActivity grid;
        // While the store is held, the grid's first query waits: the selection mode's Select all
        // finds no objects yet.
        synchronized (store) {
            // Opening runs the screen's create through resume on this thread while its query waits
            // for the store's lock held here.
            grid = open(shadowOf(caller).getNextStartedActivity());
            ActionMode mode = grid.startActionMode(new MediaSelectionCallback(grid, grid, MediaGalleryActivity.class,
                    FolderPickerActivity.class, list(grid), (FileListAdapter) list(grid).getAdapter(), null));
            assertTrue(mode.getMenu().performIdentifierAction(R.id.menu_select_all, 0));
            // With no objects loaded, Select all gives a count of 0 rather than failing.
            assertEquals("0 " + app.getString(R.string.part_objects), mode.getSubtitle());
        }
        // Once the lock is free the query goes on, the list shows and all three photos arrive.
        ObjectStore.release();
        waitFor(() -> list(grid).getVisibility() == View.VISIBLE);
        assertEquals(3, list(grid).getAdapter().getItemCount());
    }

    /** The stored object of the test's photo of that name. */
    private MediaObject object(String name) {
        // The index records each photo under its file Uri, so matching the data column against it
        // finds the object.
        String uri = Uri.fromFile(new File(dir, name)).toString();
        ObjectStore store = ObjectStore.getInstance(app);
        // Walks the device node's objects in order until the first match.
        MediaCursor cursor = store.queryNodeObjects(PhotoMapService.DEVICE);
        MediaObject found = null;
        while (found == null && cursor.moveToNext())
            if (uri.equals(new String(cursor.getData())))
                found = cursor.getObject();
        cursor.close();
        ObjectStore.release();
        // A name missing from the index fails the test.
        assertNotNull(found);
        return found;
    }

    /** Opens the grid of a map cluster as PhotoMapActivity.showList does. */
    private PhotoGridBalloonActivity openCluster(String... names) throws Exception {
        List<MediaObject> objects = new ArrayList<>();
        for (String name : names)
            objects.add(object(name));
        // The cast picks the Parcelable overload of putExtra; the folder is named after day one
        // and holds the objects in the order given, with 0 as its last argument.
        Intent intent = new Intent(app, PhotoGridBalloonActivity.class)
                .putExtra("objectFolder", (Parcelable) new ObjectFolder(dayFolder(1).getName(), objects, 0));
        PhotoGridBalloonActivity grid = open(intent);
        waitFor(() -> list(grid).getVisibility() == View.VISIBLE);
        return grid;
    }

    private static boolean collageHintShown(Activity activity) {
        // Runs pending fragment transactions first, so a dialog shown during create can be found
        // by its tag.
        activity.getFragmentManager().executePendingTransactions();
        // Only a CollageHintDialog under that tag counts as the hint.
        return activity.getFragmentManager().findFragmentByTag("New Collage Function Dialog") instanceof CollageHintDialog;
    }

    @Test
    public void balloonGridShowsTheClusterWithAOneTimeHint() throws Exception {
        storePhotos(photos());
        // Objects given as a, d, c; the grid sorts them itself.
        PhotoGridBalloonActivity grid = openCluster("a.jpg", "d.jpg", "c.jpg");
        // The first balloon grid of this test shows the collage hint.
        assertTrue(collageHintShown(grid));
        // Oldest first across days: c day 1 09:00, a day 1 11:00, d day 2 08:00.
        assertEquals(List.of("c.jpg", "a.jpg", "d.jpg"), shownNames(grid));
        // Its sort order is its own: the folder grid keeps the order it had.
        assertEquals(List.of("d.jpg", "c.jpg", "a.jpg"), sortBy(grid, R.id.menu_sort_by_name_z_a, 5));
        // Closed here and taken out of opened, so tearDown does not destroy it again.
        opened.remove(opened.size() - 1).pause().stop().destroy();

        PhotoGridBalloonActivity again = openCluster("a.jpg", "b.jpg");
        // The hint shows once only: the second balloon grid has none.
        assertTrue(!collageHintShown(again));
        // A new balloon grid starts oldest first again rather than z to a: b 10:00 before a 11:00.
        assertEquals(List.of("b.jpg", "a.jpg"), shownNames(again));
        // The folder grid still shows oldest first as well.
        assertEquals(List.of("c.jpg", "b.jpg", "a.jpg"), shownNames(openGrid(dayFolder(1))));

        // Collage ends the selection here.
        assertTrue(tile(again, 0).performLongClick());
        // Here the collage starts and the selection mode ends, unlike the folder grid, whose mode
        // stayed open after its collage.
        clickAction(again, R.id.menu_collage);
        assertEquals(CollageActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertNull(actionMode(again));
    }

    /** Opens the gallery at the tile, as a tap in the folder grid does. */
    private MediaGalleryActivity openGallery(PhotoGridActivity grid, int position) throws Exception {
        // The tap starts the gallery with the tile's object, and that started intent is opened as
        // a real screen.
        tile(grid, position).performClick();
        MediaGalleryActivity gallery = open(shadowOf(grid).getNextStartedActivity());
        GalleryView view = gallery.findViewById(R.id.gallery_view);
        // Ready once the gallery has its media and shows the tapped position.
        waitFor(() -> view.getMediaSupplier() != null && view.getCurrentIndex() == position);
        return gallery;
    }

    /** The gallery's map, once it is ready. */
    private static GoogleMap map(Activity gallery) throws Exception {
        MapFragment fragment = (MapFragment) gallery.getFragmentManager().findFragmentById(R.id.gallery_map_fragment);
        // A one-element array lets the lambda callback store the map.
        GoogleMap[] map = new GoogleMap[1];
        // The callback can run later on the main thread; waitFor runs the looper until it has.
        fragment.getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    /** The marker of the shown photo, among those of the map's layers. */
    private Marker photoMarker(GoogleMap map) {
        // The map also holds markers of other layers; only one not removed and titled title_marker
        // belongs to the shown photo.
        for (Marker marker : map.getMarkers())
            if (!marker.isRemoved() && app.getString(R.string.title_marker).equals(marker.getTitle()))
                return marker;
        // Null while no such marker exists, as before an estimated position is placed.
        return null;
    }

    @Test
    public void galleryShowsThePhotoOnTheMapWithItsButtonsAndMenu() throws Exception {
        storePhotos(photos());
        // Position 1 of the day's oldest-first grid is b.jpg, the Graz photo.
        MediaGalleryActivity gallery = openGallery(openGrid(dayFolder(1)), 1);
        GalleryView view = gallery.findViewById(R.id.gallery_view);
        Uri graz = Uri.fromFile(new File(dir, "b.jpg"));
        // The gallery holds the day's three photos in the grid's order.
        assertEquals(3, view.getMediaSupplier().getCount());
        assertEquals(graz, view.getMediaSupplier().getUri(1));
        // The title is the photo time as short date and medium time, formatted in UTC like the
        // program zone.
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
        format.setTimeZone(UTC);
        assertEquals(format.format(time(day(1) + " 10:00")), gallery.getSupportActionBar().getTitle());
        GoogleMap map = map(gallery);
        // The photo marker sits at the stored position.
        assertEquals(new LatLng(47.0707, 15.4395), photoMarker(map).getPosition());

        // The buttons: details, share and delete.
        gallery.findViewById(R.id.details).performClick();
        Intent details = shadowOf(gallery).getNextStartedActivity();
        assertEquals(PhotoMetadataActivity.class.getName(), details.getComponent().getClassName());
        // The details screen gets the photo's Uri.
        assertEquals(graz, details.getParcelableExtra("uri"));
        gallery.findViewById(R.id.share_button).performClick();
        // The started intent carries the share intent in EXTRA_INTENT, and that intent has the
        // photo as its stream.
        Intent share = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(graz, share.getParcelableExtra(Intent.EXTRA_STREAM));
        gallery.findViewById(R.id.deleteButton).performClick();
        // Runs the posted work that shows the delete confirmation.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming sends only b.jpg for deletion.
        assertEquals(List.of(object("b.jpg")), new ArrayList<>((Collection<?>) startedOperation(3).getSerializableExtra("objects")));

        // The menu.
        assertTrue(shadowOf(gallery).clickMenuItem(R.id.menu_view_in_google_maps));
        // The query is the position with seven decimals; 47.0707 becomes 47.0707000.
        assertEquals("https://www.google.com/maps/search/?api=1&query=47.0707000,15.4395000",
                shadowOf(gallery).getNextStartedActivity().getDataString());
        assertTrue(shadowOf(gallery).clickMenuItem(R.id.menu_start_navigation));
        // Navigation targets the same seven-decimal coordinates.
        assertTrue(shadowOf(gallery).getNextStartedActivity().getDataString().contains("destination=47.0707000,15.4395000"));
        // From the gallery the collage gets only the shown photo.
        assertTrue(shadowOf(gallery).clickMenuItem(R.id.menu_collage));
        Intent collage = shadowOf(gallery).getNextStartedActivity();
        assertEquals(CollageActivity.class.getName(), collage.getComponent().getClassName());
        assertEquals(List.of(graz), collage.getParcelableArrayListExtra("uris"));
        // Move goes through a folder picker for a result, like copy, under its own request code.
        assertTrue(shadowOf(gallery).clickMenuItem(R.id.menu_move));
        ShadowActivity.IntentForResult pick = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(3847, pick.requestCode);
        // The answer echoes the objects and names a destination, which the move operation carries
        // as its destination extra.
        shadowOf(gallery).receiveResult(pick.intent, Activity.RESULT_OK, new Intent()
                .putExtra("objects", pick.intent.getSerializableExtra("objects")).putExtra("uri", "file:///sdcard/Pictures/"));
        assertEquals("file:///sdcard/Pictures/", startedOperation(2).getStringExtra("destination"));
        // Rotation goes to the operation service with the photo's Uri and an orientation value.
        assertTrue(shadowOf(gallery).clickMenuItem(R.id.menu_rotate_90));
        Intent rotate = startedOperation(8);
        assertEquals(graz, rotate.getParcelableExtra("uri"));
        assertEquals(6, rotate.getShortExtra("orientation", (short) 0));
        // This item adds one tile overlay and shows the attribution text.
        assertTrue(shadowOf(gallery).clickMenuItem(R.id.menu_osm));
        assertEquals(1, map.getTileOverlays().size());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.attribution).getVisibility());
        // Satellite changes the map type and removes that overlay.
        assertTrue(shadowOf(gallery).clickMenuItem(R.id.menu_map_satellite));
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        assertEquals(0, map.getTileOverlays().size());
        // Show abstract hides the caption here.
        assertTrue(shadowOf(gallery).clickMenuItem(R.id.menu_show_abstract));
        assertEquals(View.INVISIBLE, gallery.findViewById(R.id.caption_view).getVisibility());

        // A swipe to the left shows the next photo.
        swipe(view, -1);
        // From index 1 the left swipe shows index 2, a.jpg, and the marker follows to Paris.
        assertEquals(2, view.getCurrentIndex());
        assertEquals(new LatLng(48.8566, 2.3522), photoMarker(map).getPosition());

        // The slideshow goes on after the delay (1 s here) and starts over after the last photo.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref_key_slideshow_delay", 1).commit();
        assertTrue(shadowOf(gallery).clickMenuItem(R.id.menu_slideshow));
        // From index 2, the last of three, the next step wraps to 0.
        waitFor(() -> view.getCurrentIndex() == 0);
        assertTrue(shadowOf(gallery).clickMenuItem(R.id.menu_slideshow_stop));
        // Longer than the one-second delay, so an advance after the stop would show up as index 1.
        Thread.sleep(1300);
        ShadowLooper.idleMainLooper();
        assertEquals(0, view.getCurrentIndex());
    }

    /** A drag of 600 pixels across the shown gallery, to the right for direction 1, and the next frame. */
    private static void swipe(GalleryView view, int direction) {
        // The view is drawn into a 1080 by 1000 bitmap before and after the drag, so it has drawn
        // its pages around the gesture.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1000, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        long t = SystemClock.uptimeMillis();
        // Starts at x 540, the middle of that bitmap's width.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 540, 300, 0));
        // Four moves of 150 pixels, 100 ms apart; for direction -1 x runs 390, 240, 90, -60, and
        // the up at 540 - 600 = -60 comes after 500 ms.
        for (int i = 1; i <= 4; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, 540 + direction * 150 * i, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 540 + direction * 600, 300, 0));
        // The second draw renders the frame after the page change.
        view.draw(canvas);
    }

    @Test
    public void galleryEstimatesThePositionFromTheGpsLogAndSavesIt() throws Exception {
        // One photo on day 3 with no position, so the gallery has to estimate one.
        storePhotos(new Object[]{"e.jpg", day(3) + " 12:00", null, null});
        // The logger recorded Salzburg five minutes after the photo and Linz two hours before.
        DistanceStore.getInstance(app).saveRecords(List.of(
                trackPoint(day(3) + " 10:00", 48.3069, 14.2858), trackPoint(day(3) + " 12:05", 47.8095, 13.0550)), false);

        // The folder popup's "Gallery" opens the day at its first photo.
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        // Day 3 holds only e.jpg, so the gallery opened from the popup starts on it.
        FolderActions.instance.showItemMenu(main, dayFolder(3), true, UTC, main.getWindow().getDecorView());
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_gallery));
        MediaGalleryActivity gallery = open(shadowOf(main).getNextStartedActivity());
        GoogleMap map = map(gallery);
        // The estimate is placed after the map is ready, so the marker is waited for.
        waitFor(() -> photoMarker(map) != null);
        Marker marker = photoMarker(map);
        // The estimate is the 12:05 Salzburg point, five minutes from 12:00, rather than the 10:00
        // Linz point two hours away.
        assertEquals(new LatLng(47.8095, 13.0550), marker.getPosition());
        // Violet marks an estimated position; the hue is compared exactly.
        assertEquals(BitmapDescriptorFactory.HUE_VIOLET, marker.getIcon().getHue(), 0f);

        // Geotagging mode offers to save the estimated position and saves it to the photo.
        assertTrue(shadowOf(gallery).clickMenuItem(R.id.menu_geotagging_mode));
        // The gallery has its own private actionMode field, read by reflection like the grid's.
        java.lang.reflect.Field field = MediaGalleryActivity.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(gallery);
        // Save position is offered because an estimate is shown.
        assertTrue(mode.getMenu().findItem(R.id.menu_save_position).isVisible());
        assertTrue(mode.getMenu().performIdentifierAction(R.id.menu_save_position, 0));
        // Saving sends the photo's Uri and the estimated GeoPoint to the operation service.
        Intent save = startedOperation(5);
        assertEquals(Uri.fromFile(new File(dir, "e.jpg")), save.getParcelableExtra("uri"));
        GeoPoint saved = (GeoPoint) save.getSerializableExtra("latLong");
        // Compared within 1e-9 because they pass through doubles.
        assertEquals(47.8095, saved.getLatitude(), 1e-9);
        assertEquals(13.0550, saved.getLongitude(), 1e-9);
        // Removing the marker leaves nothing to save but the removal.
        assertTrue(mode.getMenu().performIdentifierAction(R.id.menu_remove_position, 0));
        assertTrue(marker.isRemoved());
        // With the marker gone, Add position is offered instead.
        assertTrue(mode.getMenu().findItem(R.id.menu_add_position).isVisible());
    }

    /**
     * A GPS fix at a UTC time, such as day 3 12:05, wrapped as a TrackPoint for saveRecords.
     */
    private static TrackPoint trackPoint(String time, double latitude, double longitude) throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setTime(time(time).getTime());
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return new TrackPoint(location);
    }

    @Test
    public void viewingAPhotoFileOpensItsFolderAtIt() throws Exception {
        // The screen indexes the file through the started service, as on a device.
        service.startCommand(0, 1);
        // Waits until the service has not reported scanning for 1.5 s in a row, checking every 50
        // ms; any scanning resets the clock.
        long idleSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - idleSince < 1500) {
            if (service.get().isScanning())
                idleSince = System.currentTimeMillis();
            Thread.sleep(50);
        }
        // Stored only after the scan has settled, so the started service's scan does not replace
        // these entries.
        storePhotos(photos());
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(dir, "b.jpg")), "image/jpeg");
        // The manifest's filters decide which screen handles viewing a JPEG, and it must be the
        // gallery.
        ResolveInfo handler = app.getPackageManager().resolveActivity(view, 0);
        assertEquals(MediaGalleryActivity.class.getName(), handler.activityInfo.name);
        // The intent gets the resolved class, as the system would give it when starting the
        // screen.
        MediaGalleryActivity gallery = open(view.setClassName(app, handler.activityInfo.name));
        GalleryView shown = gallery.findViewById(R.id.gallery_view);
        waitFor(() -> shown.getMediaSupplier() != null);
        // The whole folder, newest first, at the viewed photo.
        assertEquals(4, shown.getMediaSupplier().getCount());
        assertEquals(Uri.fromFile(new File(dir, "b.jpg")), shown.getMediaSupplier().getUri(shown.getCurrentIndex()));
        assertEquals(2, shown.getCurrentIndex());
        // Turning the device opens the file's folder again, although a viewed file brings no
        // folder extra.
        ActivityController<?> controller = opened.get(opened.size() - 1);
        // recreate destroys and rebuilds the screen with the same intent, as a rotation does.
        controller.recreate();
        GalleryView again = ((Activity) controller.get()).findViewById(R.id.gallery_view);
        waitFor(() -> again.getMediaSupplier() != null);
        assertEquals(2, again.getCurrentIndex());
        // Destroyed here because this test is the one that started it.
        service.destroy();
    }

    /** The photos of the grid that a tap on the row of MainActivity's list opens. */
    private List<String> gridOfRow(MainActivity main, int row) throws Exception {
        // Children are the visible rows, so row 0 is the top one.
        list(main).getChildAt(row).performClick();
        PhotoGridActivity grid = open(shadowOf(main).getNextStartedActivity());
        waitFor(() -> list(grid).getVisibility() == View.VISIBLE);
        return shownNames(grid);
    }

    @Test
    public void optionsMenuSetsGeotaggedOnlyAndTheTimeZone() throws Exception {
        ScanTest.resetStores();
        storePhotos(new Object[]{"a.jpg", day(1) + " 10:00", 48.2082, 16.3738},
                new Object[]{"b.jpg", day(1) + " 12:00", null, null});
        // An instant (not a camera's clock time) is filed under its day in the program's zone.
        ObjectStore store = ObjectStore.getInstance(app);
        // In UTC 23:30 is still day 1, so at first n.jpg shares day 1's row.
        store.storePhotos(List.of(new SyncItem(PhotoMapService.DEVICE, jpeg("n.jpg", day(1) + " 23:30"), "n.jpg",
                time(day(1) + " 23:30"), false, false, new GeoPoint(48.2082, 16.3738))));
        ObjectStore.release();
        // Launched as the home screen launches it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        opened.add(controller);
        MainActivity main = controller.get();
        // The menu is on the toolbar that serves as the action bar.
        Menu menu = ((Toolbar) main.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        // One row of three: a, b and n are all on day 1 in UTC.
        waitFor(() -> ScanTest.rowSizes(main).equals(List.of("3")));

        // Geo only hides b.jpg, which has no position.
        assertTrue(menu.performIdentifierAction(R.id.menu_geo_only, 0));
        assertTrue(menu.findItem(R.id.menu_geo_only).isChecked());
        waitFor(() -> ScanTest.rowSizes(main).equals(List.of("2")));
        // The day grid follows the filter too: a at 10:00, then n at 23:30.
        assertEquals(List.of("a.jpg", "n.jpg"), gridOfRow(main, 0));
        // A second toggle turns the filter off.
        assertTrue(menu.performIdentifierAction(R.id.menu_geo_only, 0));
        assertFalse(menu.findItem(R.id.menu_geo_only).isChecked());
        waitFor(() -> ScanTest.rowSizes(main).equals(List.of("3")));
        assertEquals(List.of("a.jpg", "b.jpg", "n.jpg"), gridOfRow(main, 0));

        // 23:30 UTC is past midnight in Vienna: the photo moves to the next day's row, below.
        assertTrue(menu.performIdentifierAction(R.id.menu_time_zone, 0));
        ShadowLooper.idleMainLooper();
        // The zone dialog lists zone IDs; Europe/Vienna's position is looked up rather than fixed.
        ListView zones = ShadowDialog.getLatestDialog().findViewById(R.id.timeZones);
        int vienna = ((ArrayAdapter<String>) zones.getAdapter()).getPosition("Europe/Vienna");
        // Choosing the item stores the zone and rebuilds the rows.
        zones.performItemClick(null, vienna, vienna);
        // a and b, stored as camera clock times, stay on day 1 while n.jpg moves on, giving rows
        // of 2 and 1.
        waitFor(() -> ScanTest.rowSizes(main).equals(List.of("2", "1")));
        assertEquals(List.of("a.jpg", "b.jpg"), gridOfRow(main, 0));
        assertEquals(List.of("n.jpg"), gridOfRow(main, 1));
    }
}
