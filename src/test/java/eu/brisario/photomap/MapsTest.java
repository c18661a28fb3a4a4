/*
 * Runs the photo map screens end to end: tests put photos into ObjectStore and logged points into
 * DistanceStore, open PhotoMapActivity or MainActivity, then poll the GoogleMap's markers,
 * polylines, circles and tile overlays. setUp empties FileProvider's cached roots, sets the time
 * zone and unit preferences, and binds PhotoMapService without starting it. tearDown destroys
 * every controller recorded in opened. Work that finishes off the main thread is awaited with
 * waitFor, which pumps the main looper, and with waitForLoad, which reads the activity's private
 * updating flag before a layer toggle.
 */
package eu.brisario.photomap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.browser.DocumentBrowser;
import app.db.ClusterDatabase;
import app.filelist.ObjectFolder;
import app.map.cluster.Cluster;
import app.map.cluster.PhotoMapActivity2;
import app.store2.ObjectStore;
import app.track.DistanceStore;
import app.track.TrackListAdapter;
import app.track.TrackPoint;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.libraries.places.widget.Autocomplete;
import com.sun.net.httpserver.HttpServer;

import eu.brisario.photomap.ar.PhotoCompassActivity;
import eu.brisario.photomap.pro.R;

import folder.FolderItem;

import geo.GeoPoint;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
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
import org.robolectric.shadows.ShadowToast;

import tiles.TileProviders;

@RunWith(RobolectricTestRunner.class)
public class MapsTest {

    /**
     * One zone for parsing, folder building and the time zone preference, so a stored time such as
     * 10:00 falls on the same day in the store and on the screen.
     */
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    /** Three photos of one day: two a hundred metres apart in Vienna, one 13 km north-east. */
    private static final double[][] PHOTOS = {
            {48.2082, 16.3738}, {48.2090, 16.3750}, {48.3000, 16.5000}};
    /**
     * Paired with PHOTOS by index, so the route runs in time order from photo 0 to 1 to 2.
     */
    private static final String[] TIMES = {"10:00", "10:30", "12:00"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created but never started, so only its binder is in use.
     */
    private ServiceController<PhotoMapService> service;
    /**
     * Every controller a test builds is added here, so that tearDown can pause, stop and destroy
     * it.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps each authority's roots in a static cache, but every test has its own
        // external storage folder.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // sCache is private and static, hence setAccessible and get(null).
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // commit writes synchronously, before any screen reads the values. UTC matches the
        // formatter in time(), and turning miles off gives the km texts that the tests parse.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_time_zone", "UTC").putBoolean("pref_key_miles", false).commit();
        // The screens bind PhotoMapService; here the binding hands out its own binder. It is not
        // started, so no scan runs over the photos below, whose files do not exist.
        service = Robolectric.buildService(PhotoMapService.class).create();
        // Any bindService call for PhotoMapService now gets this binder directly.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PhotoMapService.class),
                service.get().onBind(new Intent(app, PhotoMapService.class)));
    }

    /**
     * Indexes photos of one day as the scanner does: uri, name, date taken and position. The store
     * outlives a test, so each test takes a day of its own.
     */
    private void storePhotos(String day, double[][] positions, String[] times) throws Exception {
        ObjectStore store = ObjectStore.getInstance(app);
        for (int i = 0; i < positions.length; i++)
            store.storePhotoInfos(PhotoMapService.DEVICE, "file:///sdcard/DCIM/" + day + "-" + i + ".jpg",
                    "p" + i + ".jpg", time(day + " " + times[i]), true, false, new GeoPoint(positions[i][0], positions[i][1]));
        // Every getInstance in this class is paired with release.
        ObjectStore.release();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened)
            controller.pause().stop().destroy();
    }

    /**
     * Parses in UTC whatever the JVM zone, so "2021-03-01 10:00" is 10:00 UTC on that day.
     */
    static Date time(String text) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        format.setTimeZone(UTC);
        return format.parse(text);
    }

    /** The folder of the day, as the folder list offers it. */
    private ObjectFolder dayFolder(String day) throws Exception {
        ObjectStore store = ObjectStore.getInstance(app);
        List<FolderItem> days = store.buildItemsFor(14, false, UTC);
        ObjectStore.release();
        // Noon lies well inside the day, clear of both boundaries, so only the day's own folder
        // contains it.
        long noon = time(day + " 12:00").getTime();
        for (FolderItem folder : days)
            if (DocumentBrowser.toTimeRange(folder, UTC).contains(noon))
                return (ObjectFolder) folder;
        // Fails the test at once rather than returning null to the caller.
        throw new AssertionError("no folder for " + day);
    }

    /** The map of the three photos taken on the day, once its clusters are shown. */
    private PhotoMapActivity openPhotoDay(String day) throws Exception {
        storePhotos(day, PHOTOS, TIMES);
        PhotoMapActivity activity = openMap(dayFolder(day));
        // The two Vienna photos, about 120 m apart, merge into one draggable cluster, and the
        // north-east photo stays alone, which gives two.
        waitFor(() -> clusters(mapOf(activity)).size() == 2);
        return activity;
    }

    /** Opens the folder map with the extras FolderActions.openPhotoMap passes. */
    private PhotoMapActivity openMap(ObjectFolder folder) {
        // The folder object goes into the extra, not the ObjectFolder item built from it.
        Intent intent = new Intent(app, PhotoMapActivity.class).putExtra("objectFolder", folder.getFolder());
        ActivityController<PhotoMapActivity> controller = Robolectric.buildActivity(PhotoMapActivity.class, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    private static GoogleMap mapOf(Activity activity) {
        // A one-element array, because the lambda can only assign into an effectively final local.
        // Idling the looper runs the callback before map[0] is read; if it has not run, the result
        // is null.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked after each idle, so a condition that is already true returns
        // without sleeping. Otherwise the loop sleeps 20 ms between tries until the 20 s deadline
        // passes.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** The cluster markers (the draggable ones), sorted south to north. */
    private static List<Marker> clusters(GoogleMap map) {
        List<Marker> result = new ArrayList<>();
        for (Marker marker : map.getMarkers())
            if (marker.isDraggable())
                result.add(marker);
        // Sorted by latitude, index 0 is the Vienna cluster near 48.21° and index 1 is the single
        // photo at 48.30°.
        result.sort((a, b) -> Double.compare(a.getPosition().latitude, b.getPosition().latitude));
        return result;
    }

    private static double meters(LatLng a, double[] b) {
        float[] result = new float[1];
        // Writes the distance in metres into result[0].
        Location.distanceBetween(a.latitude, a.longitude, b[0], b[1], result);
        return result[0];
    }

    @Test
    public void mainMapShowsTheVisibleTracksAndPhotosWithTheDistance() throws Exception {
        // Starts from empty stores so that the row counts below are exact.
        ScanTest.resetStores();
        // A year before (apart from other tests' days), photos ten kilometres apart on two days of each
        // of nine weeks, each in a folder of its own: more rows than the screen holds.
        ObjectStore store = ObjectStore.getInstance(app);
        // The step alternates +1 and +6: 371 (a multiple of 7) gives 372, 372 gives 378, 378 gives
        // 379, and so on up to 428; then 434 ends the loop. That is nine pairs, 18 days. Each
        // photo is dated day × 86400000 ms before noon on 2021-03-10, at latitude day × 0.1, e.g.
        // 37.1° for day 371.
        for (int day = 371; day < 434; day += day % 7 == 0 ? 1 : 6)
            store.storePhotoInfos(PhotoMapService.DEVICE, "file:///sdcard/DCIM/" + day + "/r.jpg", "r.jpg",
                    new Date(time("2021-03-10 12:00").getTime() - day * 86400000L), true, false, new GeoPoint(day * 0.1, 12.5));
        ObjectStore.release();
        // The 2021-03-10 photos are the newest day.
        storePhotos("2021-03-10", PHOTOS, TIMES);
        logTrack("2021-03-10");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        opened.add(controller);
        MainActivity main = controller.get();
        GoogleMap map = mapOf(main);
        TextView distance = main.findViewById(R.id.distance);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        // "Last photos" opens at its newest day, so that day's photos and its logged track are on the map.
        waitFor(() -> distance.getVisibility() == View.VISIBLE && map.getMarkers().size() >= PHOTOS.length + 2);
        // 18 older folders plus the 2021-03-10 day give 19 rows. The last row is visible while the
        // first is not, so the list was scrolled to its end on opening.
        assertEquals(19, list.getAdapter().getItemCount());
        assertEquals(18, rows.findLastVisibleItemPosition());
        assertTrue(rows.findFirstVisibleItemPosition() > 0);
        // Day 428 is the oldest of these photos, and no marker stands within 1 km of its place.
        for (Marker marker : map.getMarkers())
            assertTrue(meters(marker.getPosition(), new double[]{428 * 0.1, 12.5}) > 1000);
        for (double[] photo : PHOTOS) {
            boolean found = false;
            for (Marker marker : map.getMarkers())
                found |= meters(marker.getPosition(), photo) < 1;
            assertTrue(found);
        }
        float[] leg = new float[1];
        // The expected length adds the legs between the distinct logged places. The repeated
        // points at home and at the last stay add zero, so only these three legs count.
        Location.distanceBetween(48.2082, 16.3738, 48.2500, 16.4200, leg);
        double meters = leg[0];
        Location.distanceBetween(48.2500, 16.4200, 48.2900, 16.4900, leg);
        meters += leg[0];
        Location.distanceBetween(48.2900, 16.4900, 48.3000, 16.5000, leg);
        meters += leg[0];
        // The older days beside it have no logged track.
        double km = Double.parseDouble(distance.getText().toString().replace(" km", ""));
        // Only a lower bound, with 60 m of slack for how the shown figure is rounded.
        assertTrue(km > meters / 1000 - 0.06);
        // The camera shows all of it.
        LatLngBounds visible = map.getProjection().getVisibleRegion().latLngBounds;
        // Every photo lies inside the visible region's bounds.
        for (double[] photo : PHOTOS)
            assertTrue(visible.contains(new LatLng(photo[0], photo[1])));

        // "Weeks" opens at the newest week, "Folders" at its first row.
        main.onItemClicked(main.drawerItems.get(List.of(MainActivity.ACTIONS).indexOf("weeks")));
        // Nine weeks of older photos plus the week of 2021-03-10 give ten rows.
        waitFor(() -> list.getAdapter().getItemCount() == 10 && rows.findLastVisibleItemPosition() == 9);
        assertTrue(rows.findFirstVisibleItemPosition() > 0);
        // A refresh, here for a photo of an older week, leaves the rows where the user scrolled them.
        list.scrollToPosition(0);
        store = ObjectStore.getInstance(app);
        // 500 days back is older than every other photo (the oldest is 428 days back), so this
        // adds an eleventh week. Its file sits in the existing 371 directory, so the folder count
        // stays 19.
        store.storePhotoInfos(PhotoMapService.DEVICE, "file:///sdcard/DCIM/371/s.jpg", "s.jpg",
                new Date(time("2021-03-10 12:00").getTime() - 500 * 86400000L), true, false, new GeoPoint(50.0, 12.5));
        ObjectStore.release();
        // Tells the screen the store changed, so it reloads the rows.
        main.onObjectsChanged(0);
        // !isLayoutRequested waits until the new rows are laid out, so the visible positions read
        // next are current.
        waitFor(() -> list.getAdapter().getItemCount() == 11 && !list.isLayoutRequested());
        assertEquals(0, rows.findFirstVisibleItemPosition());
        main.onItemClicked(main.drawerItems.get(List.of(MainActivity.ACTIONS).indexOf("folders")));
        // Unlike Weeks, Folders starts at row 0, so the last of its 19 rows is out of view.
        waitFor(() -> list.getAdapter().getItemCount() == 19 && rows.findFirstVisibleItemPosition() == 0);
        assertTrue(rows.findLastVisibleItemPosition() < 18);
    }

    @Test
    public void folderMapShowsOneMarkerPerClusterAndTheRouteLength() throws Exception {
        PhotoMapActivity activity = openPhotoDay("2021-03-01");
        GoogleMap map = mapOf(activity);

        // The two Vienna photos make one cluster between them, the third its own marker.
        List<Marker> clusters = clusters(map);
        // The midpoint of the two Vienna photos; the cluster marker must lie within 100 m of it.
        double[] middle = {(PHOTOS[0][0] + PHOTOS[1][0]) / 2, (PHOTOS[0][1] + PHOTOS[1][1]) / 2};
        assertTrue(meters(clusters.get(0).getPosition(), middle) < 100);
        assertTrue(meters(clusters.get(1).getPosition(), PHOTOS[2]) < 100);

        // The route runs through the photos in time order; its length is in the subtitle.
        float[] leg1 = new float[1], leg2 = new float[1];
        // Two legs in time order: about 0.13 km within Vienna, then roughly 13.7 km to the third
        // photo.
        Location.distanceBetween(PHOTOS[0][0], PHOTOS[0][1], PHOTOS[1][0], PHOTOS[1][1], leg1);
        Location.distanceBetween(PHOTOS[1][0], PHOTOS[1][1], PHOTOS[2][0], PHOTOS[2][1], leg2);
        // The subtitle gets its km figure only once the route is computed, so the test waits for
        // it.
        waitFor(() -> String.valueOf(activity.getSupportActionBar().getSubtitle()).contains("km"));
        String subtitle = activity.getSupportActionBar().getSubtitle().toString();
        assertTrue(subtitle, subtitle.startsWith("3 objects, "));
        // The regex keeps only the number before " km" at the end of the subtitle.
        double km = Double.parseDouble(subtitle.replaceAll(".*, ([0-9.]+) km", "$1"));
        assertEquals((leg1[0] + leg2[0]) / 1000, km, 0.06);

        // Two clusters merged into one are centred between them.
        Cluster merged = new Cluster(0, 0, 0);
        // Merging a cluster at x 100 into one at x 0 moves the centre to x 50.
        merged.merge(new Cluster(1, 100, 0));
        assertEquals(50f, merged.getCenter().x, 0f);

        // A clustering pass that finds the items closed leaves the map free for the next one:
        // hiding the photos still takes their markers off.
        Field items = PhotoMapActivity2.class.getDeclaredField("items");
        // items is private in PhotoMapActivity2. Closing it before onCameraIdle makes that
        // clustering pass meet closed items.
        items.setAccessible(true);
        ((ClusterDatabase) items.get(activity)).close();
        // The toggle only goes through if the failed pass has cleared the updating flag, which is
        // what waitForLoad waits on.
        activity.onCameraIdle();
        waitForLoad(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_show_photos);
        waitFor(() -> clusters(map).isEmpty());
    }

    /** Taps the marker's picture on the map view, just above the point it stands on. */
    private static void tap(Activity activity, GoogleMap map, Marker marker) {
        Point p = map.getProjection().toScreenLocation(marker.getPosition());
        // Negative y is up the screen.
        p.y -= 10;
        View view = activity.getFragmentManager().findFragmentById(R.id.map).getView();
        long t = SystemClock.uptimeMillis();
        // The down and up come 50 ms apart at the same point, so the view takes them as a tap, not
        // a drag or a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        // Runs the click handlers posted by the touch.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tappingAClusterOpensTheBalloonGridOrTheGallery() throws Exception {
        PhotoMapActivity activity = openPhotoDay("2021-03-02");
        GoogleMap map = mapOf(activity);
        List<Marker> clusters = clusters(map);

        // The southern cluster holds two photos and opens the balloon grid with both. The single
        // northern photo opens the gallery instead.
        tap(activity, map, clusters.get(0));
        Intent grid = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoGridBalloonActivity.class.getName(), grid.getComponent().getClassName());
        assertEquals(2, ((ObjectFolder) grid.getParcelableExtra("objectFolder")).getCount());

        tap(activity, map, clusters.get(1));
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(1, ((ObjectFolder) gallery.getParcelableExtra("objectFolder")).getCount());
    }

    @Test
    public void pickingASinglePhotoOnTheMapReturnsItsUri() throws Exception {
        storePhotos("2021-03-05", PHOTOS, TIMES);
        // With ACTION_GET_CONTENT the map returns a tapped photo as its result instead of showing
        // it.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setClass(app, PhotoMapActivity.class)
                .putExtra("objectFolder", dayFolder("2021-03-05").getFolder());
        ActivityController<PhotoMapActivity> controller = Robolectric.buildActivity(PhotoMapActivity.class, intent).setup();
        opened.add(controller);
        PhotoMapActivity activity = controller.get();
        GoogleMap map = mapOf(activity);
        waitFor(() -> clusters(map).size() == 2);

        // The next day opens for the pick too, and this map waits for its result.
        activity.findViewById(R.id.menu_forward).performClick();
        assertFalse(activity.isFinishing());
        // The screen it starts for result uses the same request code that MainActivityTest sends
        // back. The map stays open for that result.
        assertEquals(20484, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // Index 1 is the lone northern photo, the third stored, so its uri ends in -2.jpg.
        tap(activity, map, clusters(map).get(1));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("file:///sdcard/DCIM/2021-03-05-2.jpg", shadowOf(activity).getResultIntent().getDataString());
    }

    /** Logs a day: 20 min at home, a drive north-east, 15 min at the third photo's place. */
    private List<TrackPoint> logTrack(String day) throws Exception {
        // Eleven points 5 minutes apart from 09:00. The first five are at home, 09:00 to 09:20,
        // which makes 20 min. Two points are on the move, and the last four stand at the third
        // photo's place, 09:35 to 09:50, which makes 15 min.
        double[][] where = {{48.2082, 16.3738}, {48.2082, 16.3738}, {48.2082, 16.3738}, {48.2082, 16.3738},
                {48.2082, 16.3738}, {48.2500, 16.4200}, {48.2900, 16.4900}, {48.3000, 16.5000},
                {48.3000, 16.5000}, {48.3000, 16.5000}, {48.3000, 16.5000}};
        long start = time(day + " 09:00").getTime();
        List<TrackPoint> points = new ArrayList<>();
        for (int i = 0; i < where.length; i++) {
            Location location = new Location("gps");
            location.setLatitude(where[i][0]);
            location.setLongitude(where[i][1]);
            // The long literal keeps i × 5 × 60000 in long arithmetic.
            location.setTime(start + i * 5 * 60000L);
            points.add(new TrackPoint(location));
        }
        DistanceStore.getInstance(app).saveRecords(points, false);
        return points;
    }

    /** Every text shown in the view and its children. */
    private static String texts(View view) {
        // Each TextView's text is followed by "|", so the texts of neighbouring views stay apart
        // when matched.
        if (view instanceof TextView)
            return ((TextView) view).getText() + "|";
        StringBuilder result = new StringBuilder();
        // Views that are neither TextView nor ViewGroup add nothing.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                result.append(texts(((ViewGroup) view).getChildAt(i)));
        return result.toString();
    }

    private static View row(RecyclerView list, int position) {
        // An exact 480 by 4000 size lays out enough rows for positions up to 10 to have holders.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, which
        // would fail here with a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A day with a logged track and one photo, with the list below the map opened. */
    private PhotoMapActivity openTrackDay(String day) throws Exception {
        // A single photo at 09:10 near home, so the day's folder spans the logged track.
        storePhotos(day, new double[][]{{48.2085, 16.3740}}, new String[]{"09:10"});
        PhotoMapActivity activity = openMap(dayFolder(day));
        // This opens the list below the map, which the test then reads.
        activity.findViewById(R.id.map_expand_less).performClick();
        return activity;
    }

    private static Marker markerTitled(GoogleMap map, String title, float zIndex) {
        // The z-index separates the stay markers, drawn at 0, from the place marked by tapping a
        // stay row, drawn at 2.
        for (Marker marker : map.getMarkers())
            if (title.equals(marker.getTitle()) && marker.getZIndex() == zIndex)
                return marker;
        return null;
    }

    @Test
    public void listBelowTheMapShowsTheLoggedPointsInEachMode() throws Exception {
        List<TrackPoint> track = logTrack("2021-03-06");
        // The track is logged before the map opens, so the first load already includes it.
        PhotoMapActivity activity = openTrackDay("2021-03-06");
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals(View.VISIBLE, list.getVisibility());
        GoogleMap map = mapOf(activity);
        // The logged track from home to the last stay, and the stays with their duration.
        waitFor(() -> hasTrackLine(map) && markerTitled(map, "20 min", 0) != null
                && markerTitled(map, "15 min", 0) != null);

        // Sections first: stays and the drive between them, in time order. A tapped section is
        // drawn over the track.
        assertTrue(list.getAdapter() instanceof TrackListAdapter);
        assertTrue(list.getAdapter().getItemCount() >= 2);
        // Row 0 is the first section, the stay at home. The highlight drawn for it is the z-index
        // 1 line that starts there.
        row(list, 0).performClick();
        waitFor(() -> map.getPolylines().stream().anyMatch(line -> line.getZIndex() == 1
                && line.getPoints().get(0).equals(new LatLng(48.2082, 16.3738))));

        shadowOf(activity).clickMenuItem(R.id.menu_list_logged_positions);
        // One row per logged point, eleven in all.
        assertEquals(track.size(), list.getAdapter().getItemCount());
        // Positions are shown with five decimals and degree signs. Row 10 is the last logged
        // point.
        assertTrue(texts(row(list, 0)).contains("48.20820°, 16.37380°"));
        assertTrue(texts(row(list, 10)).contains("48.30000°, 16.50000°"));

        // Stays of five minutes or more, longest first; a tap marks the place on the map.
        shadowOf(activity).clickMenuItem(R.id.menu_list_duration_of_stay);
        // Only the two stays remain, 20 and 15 minutes, with the longer first.
        assertEquals(2, list.getAdapter().getItemCount());
        row(list, 0).performClick();
        // The tap adds a second "20 min" marker at z-index 2 on top of the stay marker at 0.
        Marker place = markerTitled(map, "20 min", 2);
        assertNotNull(place);
        assertTrue(meters(place.getPosition(), new double[]{48.2082, 16.3738}) < 1);

        // The layer toggles take the track and the stays off the map.
        waitForLoad(activity);
        // Every toggle is preceded by waitForLoad, so it is not left for a later refresh.
        shadowOf(activity).clickMenuItem(R.id.menu_show_geo_logging);
        waitFor(() -> !hasTrackLine(map));
        waitForLoad(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_show_duration_of_stay);
        waitFor(() -> markerTitled(map, "15 min", 0) == null);
    }

    private static boolean hasTrackLine(GoogleMap map) {
        // Only the full track counts here: z-index 0, more than one point, from home to the last
        // stay. The z-index 1 section highlight is not matched.
        return map.getPolylines().stream().anyMatch(line -> line.getZIndex() == 0 && line.getPoints().size() > 1
                && line.getPoints().get(0).equals(new LatLng(48.2082, 16.3738))
                && line.getPoints().get(line.getPoints().size() - 1).equals(new LatLng(48.3000, 16.5000)));
    }

    @Test
    public void menuItemsSwitchLayersMapTypesAndScreens() throws Exception {
        PhotoMapActivity activity = openPhotoDay("2021-03-03");
        GoogleMap map = mapOf(activity);
        // The subtitle shows km once the route is ready, so the first toggle has something to
        // remove.
        waitFor(() -> String.valueOf(activity.getSupportActionBar().getSubtitle()).contains("km"));

        // Toggles: the route with its length, then the photo markers.
        waitForLoad(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_show_path);
        // Hiding the route leaves the polylines with no points rather than removing them, and
        // takes the km figure out of the subtitle.
        waitFor(() -> map.getPolylines().stream().allMatch(line -> line.getPoints().isEmpty())
                && !String.valueOf(activity.getSupportActionBar().getSubtitle()).contains("km"));
        waitForLoad(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_show_photos);
        waitFor(() -> clusters(map).isEmpty());

        // Map types: the built-in ones, and the tile layers with their credit line.
        shadowOf(activity).clickMenuItem(R.id.menu_map_satellite);
        // The built-in map types only change getMapType and add no overlay.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        shadowOf(activity).clickMenuItem(R.id.menu_osm);
        // A tile layer sets the map type to none and adds exactly one overlay, together with the
        // credit line.
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.getMapType());
        assertEquals(1, map.getTileOverlays().size());
        TextView attribution = activity.findViewById(R.id.attribution);
        assertEquals(View.VISIBLE, attribution.getVisibility());
        assertTrue(attribution.getText().toString().contains("OpenStreetMap"));
        shadowOf(activity).clickMenuItem(R.id.menu_osm_watercolor);
        // Switching between tile layers replaces the overlay, so the count stays at one.
        assertEquals(1, map.getTileOverlays().size());
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.2, 16.4), 18));
        // Under this layer a requested zoom of 18 ends up at 14.
        assertEquals(14f, map.getCameraPosition().zoom, 0f);
        shadowOf(activity).clickMenuItem(R.id.menu_map_normal);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        // Back on a built-in type the overlay is gone and the credit line is INVISIBLE, so it
        // still takes up its space.
        assertTrue(map.getTileOverlays().isEmpty());
        assertEquals(View.INVISIBLE, attribution.getVisibility());

        // Search place: the chosen place's viewport fills the map.
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        ShadowActivity.IntentForResult search = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(4229, search.requestCode);
        // The south, west, north and east extras are read as a viewport; 47.0 to 47.2 by 15.0 to
        // 15.6 puts the camera target at its middle, 47.1 and 15.3.
        shadowOf(activity).receiveResult(search.intent, Activity.RESULT_OK, new Intent()
                .putExtra(Autocomplete.EXTRA_VIEWPORT_SOUTH, 47.0).putExtra(Autocomplete.EXTRA_VIEWPORT_WEST, 15.0)
                .putExtra(Autocomplete.EXTRA_VIEWPORT_NORTH, 47.2).putExtra(Autocomplete.EXTRA_VIEWPORT_EAST, 15.6));
        assertEquals(47.1, map.getCameraPosition().target.latitude, 0.01);
        assertEquals(15.3, map.getCameraPosition().target.longitude, 0.01);

        // AR and tiles open the folder in their screens and leave the map.
        shadowOf(activity).clickMenuItem(R.id.menu_ar);
        // Unlike tiles, AR is not checked for leaving the map here.
        Intent ar = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoCompassActivity.class.getName(), ar.getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menu_tiles);
        Intent tiles = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoGridActivity.class.getName(), tiles.getComponent().getClassName());
        assertEquals(3, ((ObjectFolder) tiles.getParcelableExtra("objectFolder")).getCount());
        // Opening tiles finishes the map screen, and the whole folder of three photos goes with
        // it.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareSendsASnapshotOfTheMap() throws Exception {
        PhotoMapActivity activity = openPhotoDay("2021-03-04");
        activity.findViewById(R.id.map_share).performClick();
        // Runs the snapshot work posted by the click, so the chooser has been started.
        ShadowLooper.idleMainLooper();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        // Other apps read it through the app's FileProvider; a file:// Uri would not leave the app.
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the ContentResolver shows that the FileProvider serves a decodable
        // image. This relies on setUp having emptied the cache of roots.
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            assertNotNull(BitmapFactory.decodeStream(in));
        }
    }

    /**
     * Waits until no marker load is in flight: a toggle while one runs is only taken up by the
     * next periodic refresh, as PhotoMapActivity2.loadMarkers says.
     */
    private static void waitForLoad(PhotoMapActivity activity) throws Exception {
        Field field = PhotoMapActivity2.class.getDeclaredField("updating");
        field.setAccessible(true);
        // The same AtomicBoolean object the activity updates, so each later get() sees its current
        // value.
        AtomicBoolean updating = (AtomicBoolean) field.get(activity);
        waitFor(() -> !updating.get());
    }

    /** The screen's open selection mode on the logged-positions list. */
    private static ActionMode actionMode(PhotoMapActivity activity) throws Exception {
        Field field = PhotoMapActivity.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(activity);
    }

    @Test
    public void selectedPositionsAreExportedAsGpxAndKmlAndDeleted() throws Exception {
        List<TrackPoint> track = logTrack("2021-03-07");
        PhotoMapActivity activity = openTrackDay("2021-03-07");
        shadowOf(activity).clickMenuItem(R.id.menu_list_logged_positions);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // A long click starts selection with that one row.
        row(list, 0).performLongClick();
        ActionMode mode = actionMode(activity);
        assertEquals("1 positions", mode.getTitle().toString());
        // Select all takes in all eleven logged points.
        mode.getMenu().performIdentifierAction(R.id.menu_select_all, 0);
        assertEquals("11 positions", mode.getTitle().toString());

        // A file that cannot be written is reported as an error, in either format.
        Uri full = Uri.parse("content://documents/full");
        // Every write to this uri throws, as a full disk would.
        shadowOf(app.getContentResolver()).registerOutputStream(full, new OutputStream() {
            public void write(int b) throws IOException { throw new IOException("Disk full"); }
        });
        for (String format : new String[]{"GPX", "KML"}) {
            // Each format starts a document request, and the test answers it with the failing uri.
            mode.getMenu().performIdentifierAction(format.equals("GPX") ? R.id.menu_export_gpx : R.id.menu_export_kml, 0);
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, new Intent().setData(full));
            // The toast is shown only after the failed write, so the test polls for it.
            waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Cannot export " + format + " file."));
        }

        File gpx = new File(app.getFilesDir(), "track.gpx");
        mode.getMenu().performIdentifierAction(R.id.menu_export_gpx, 0);
        ShadowActivity.IntentForResult create = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(gpx)));
        // read returns "" until the file exists, so the poll simply repeats until the closing tag
        // appears.
        waitFor(() -> read(gpx).contains("</gpx>"));
        // Splitting on the tag gives one part more than there are tags, e.g. 11 trkpt elements
        // give 12 parts.
        assertEquals(track.size(), read(gpx).split("<trkpt ").length - 1);

        File kml = new File(app.getFilesDir(), "track.kml");
        mode.getMenu().performIdentifierAction(R.id.menu_export_kml, 0);
        create = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(kml)));
        waitFor(() -> read(kml).contains("</kml>"));
        assertEquals(track.size(), read(kml).split("<gx:coord>").length - 1);

        // Delete asks first; OK removes the positions from the log and the list.
        mode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        // Shows the confirmation dialog.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the deletion and the list update that the OK click started.
        ShadowLooper.idleMainLooper();
        assertEquals(0, list.getAdapter().getItemCount());
        // Nothing of the logged day is left in DistanceStore.
        assertTrue(DistanceStore.getInstance(app).readRange(time("2021-03-07 00:00").getTime(),
                time("2021-03-07 23:59").getTime()).isEmpty());
    }

    @Test
    public void surroundingsFolderShowsItsCircleAndTheCenterExtraZoomsIn() throws Exception {
        // Both photos lie within about 220 m of the centre below, well inside the 1000 m radius.
        storePhotos("2021-03-08", new double[][]{{60.1699, 24.9384}, {60.1720, 24.9410}}, new String[]{"10:00", "11:00"});
        GeoPoint center = new GeoPoint(60.1700, 24.9400);
        ObjectStore store = ObjectStore.getInstance(app);
        // The first item built for the 1000 m radius is the surroundings folder.
        ObjectFolder surroundings = (ObjectFolder) store.buildNearbyItems(center, new double[]{1000}).get(0);
        ObjectStore.release();
        // As FolderActions.openMapCentered opens it.
        Intent intent = new Intent(app, PhotoMapActivity.class).putExtra("objectFolder", surroundings.getFolder())
                .putExtra("center", center);
        ActivityController<PhotoMapActivity> controller = Robolectric.buildActivity(PhotoMapActivity.class, intent).setup();
        opened.add(controller);
        GoogleMap map = mapOf(controller.get());
        // The circle and the cluster appear only once the load is done; both photos fall into a
        // single cluster.
        waitFor(() -> !map.getCircles().isEmpty() && clusters(map).size() == 1);
        assertEquals(new LatLng(60.1700, 24.9400), map.getCircles().get(0).getCenter());
        assertEquals(1000, map.getCircles().get(0).getRadius(), 0);
        assertEquals(new LatLng(60.1700, 24.9400), map.getCameraPosition().target);
        // The camera target is the center extra itself; the zoom asserted here is 4.
        assertEquals(4f, map.getCameraPosition().zoom, 0f);
    }

    @Test
    public void tileLayerLoadsTilesFromTheTileServerSettingAndKeepsThem() throws Exception {
        // An arbitrary short byte array served as the tile body; only that the same bytes come
        // back is checked.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // Synchronized, because the server's threads add to it while the test thread reads it.
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        // Port 0 lets the system choose a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            // Only this one tile exists on the server; every other path gets 404.
            boolean known = exchange.getRequestURI().getPath().equals("/0/0/0.png");
            // A length of -1 sends no body.
            exchange.sendResponseHeaders(known ? 200 : 404, known ? png.length : -1);
            if (known)
                exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        // The tile layer takes its server address from this property.
        System.setProperty("photomap.tiles.url", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            // Empties the layer's kept tiles, so that the first request reaches this server.
            TileProviders.get("OSM").clearCache();
            PhotoMapActivity activity = openPhotoDay("2021-03-09");
            shadowOf(activity).clickMenuItem(R.id.menu_osm);
            GoogleMap map = mapOf(activity);
            // Drawing the map asks the layer for the tiles in view.
            View view = activity.getFragmentManager().findFragmentById(R.id.map).getView();
            // Drawing the map view makes the layer ask for the tiles in view.
            view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
            waitFor(() -> !requests.isEmpty());
            assertTrue(requests.get(0), requests.get(0).matches("/\\d+/\\d+/\\d+\\.png"));

            TileProvider tiles = map.getTileOverlays().get(0).getTileProvider();
            assertArrayEquals(png, tiles.getTile(0, 0, 0).data);
            assertArrayEquals(png, tiles.getTile(0, 0, 0).data);
            // The second getTile came from the kept copy, so the server saw this path only once.
            assertEquals(1, Collections.frequency(requests, "/0/0/0.png"));
            // A 404 answer gives NO_TILE.
            assertSame(TileProvider.NO_TILE, tiles.getTile(1, 1, 1));
            // Without the server the kept tile is still shown; a missing one is asked for later.
            server.stop(0);
            // With the server stopped, the kept tile is still returned.
            assertArrayEquals(png, tiles.getTile(0, 0, 0).data);
            assertNull(tiles.getTile(0, 1, 1));
        } finally {
            // Runs even when an assert fails, so no later test sees the property or a running
            // server.
            System.clearProperty("photomap.tiles.url");
            server.stop(0);
        }
    }

    /**
     * Returns "" when the file cannot be read, so waitFor conditions keep polling while the file
     * is missing.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }
}
