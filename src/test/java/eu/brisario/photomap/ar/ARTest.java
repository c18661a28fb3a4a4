/*
 * Tests the camera compass screen, PhotoCompassActivity. setUp registers a back camera, an
 * accelerometer and a magnetometer, and stores four photos at known bearings and distances from a
 * fixed viewer; each test then opens the screen with the folder built from them. Fixes go through
 * the shadow LocationManager, and orientation arrives through synthetic sensor events built by
 * orient. clusters waits for the background clustering and returns markers sorted left to right.
 * Expected positions come from screenX, a linear bearing-to-x mapping over a 40° field offset by
 * the declination at the fix.
 */
package eu.brisario.photomap.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.filelist.ObjectFolder;
import app.format.FormatUtils;
import app.nodes.Account;
import app.store2.ObjectStore;
import app.store2.SyncItem;

import eu.brisario.photomap.MediaGalleryActivity;
import eu.brisario.photomap.PhotoGridActivity;
import eu.brisario.photomap.PhotoGridBalloonActivity;
import eu.brisario.photomap.PhotoMapActivity;
import eu.brisario.photomap.pro.R;

import geo.GeoPoint;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ARTest.DeviceCamera.class)
public class ARTest {

    /** Robolectric's camera, reporting a 40° vertical view angle and no zoom as a device does. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            // Parameters lacking vertical-view-angle get it appended in the flattened key=value
            // form, with zoom values, so the screen finds device-like values; a value already
            // present is kept.
            if (parameters.get("vertical-view-angle") == null)
                parameters.unflatten(parameters.flatten() + ";vertical-view-angle=40;zoom=0;zoom-ratios=100,200;zoom-supported=true");
            return parameters;
        }
    }

    /**
     * The viewer's position; each photo and each fix is placed relative to it.
     */
    private static final double LAT = 48.2082, LON = 16.3738;
    /** The mean Earth radius GeoPoint measures with. */
    private static final double EARTH_RADIUS = 6371008.8;
    /** The camera's 40° vertical angle is the screen's horizontal field of view in portrait. */
    private static final float FOV_X = 40;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collected so tearDown can pause, stop and destroy each screen a test opened.
     */
    private final List<ActivityController<PhotoCompassActivity>> started = new ArrayList<>();
    /**
     * The folder built from the four stored photos, passed to each screen as its objectFolder
     * extra.
     */
    private ObjectFolder folder;

    @Before
    public void setUp() throws Exception {
        // A store left by an earlier test class still points at that test's files.
        eu.brisario.photomap.ScanTest.resetStores();
        // Camera 0 faces back and is mounted at 90°, from which the screen must derive a display
        // orientation of 90 in portrait.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Only these two sensors exist unless a test adds more; orient feeds every registered
        // sensor.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));

        // Two photos north of the viewer, one 15° west of north, one due east (off screen).
        List<SyncItem> items = new ArrayList<>();
        // Bearings are degrees clockwise from true north: both north photos lie on bearing 0 and
        // so can merge, while east lies outside the 40° view.
        items.add(photo("north-near", 0, 450));
        items.add(photo("north-far", 0, 820));
        items.add(photo("west", -15, 2000));
        items.add(photo("east", 90, 300));
        ObjectStore store = ObjectStore.getInstance(app);
        store.storePhotos(items);
        // Builds the folders at level 14 in UTC and takes the first, which the compass test
        // expects to hold all four photos.
        folder = (ObjectFolder) store.buildItemsFor(14, false, TimeZone.getTimeZone("UTC")).get(0);
        ObjectStore.release();
    }

    @After
    public void tearDown() {
        for (ActivityController<PhotoCompassActivity> controller : started)
            controller.pause().stop().destroy();
    }

    /** A photo the given distance away on the given bearing, stored as the scanner stores it. */
    private static SyncItem photo(String name, double bearing, double meters) {
        // Destination on a sphere from a start point, bearing and distance: the angular distance
        // is metres over radius, e.g. 450 / 6371008.8 ≈ 7.06e-5 rad. lat2 follows from the
        // spherical law of cosines and lon2 from atan2.
        double angle = meters / EARTH_RADIUS, b = Math.toRadians(bearing), lat1 = Math.toRadians(LAT);
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(angle) + Math.cos(lat1) * Math.sin(angle) * Math.cos(b));
        double lon2 = Math.toRadians(LON) + Math.atan2(Math.sin(b) * Math.sin(angle) * Math.cos(lat1),
                Math.cos(angle) - Math.sin(lat1) * Math.sin(lat2));
        return new SyncItem(new Account("local"), Uri.parse("file:///sdcard/DCIM/" + name + ".jpg"), name,
                new Date(1714557600000L), true, false, new GeoPoint(Math.toDegrees(lat2), Math.toDegrees(lon2)));
    }

    private static Location fix(String provider, long ageMillis, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(LAT);
        location.setLongitude(LON);
        location.setAltitude(180);
        location.setAccuracy(accuracy);
        // Only the wall-clock time carries the age; elapsed realtime is always the current value.
        location.setTime(System.currentTimeMillis() - ageMillis);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** Opens the compass the way the grid's AR menu item does. */
    private PhotoCompassActivity open(boolean granted, String action) {
        // Granting before setup lets the screen start the camera at once; otherwise it requests
        // the permissions.
        if (granted)
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = new Intent(app, PhotoCompassActivity.class).setAction(action);
        intent.putExtra("objectFolder", (Parcelable) folder);
        ActivityController<PhotoCompassActivity> controller = Robolectric.buildActivity(PhotoCompassActivity.class, intent).setup();
        started.add(controller);
        // Idling runs what setup posted, such as fragment transactions, before the test looks at
        // views.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Feeds gravity and the magnetic field of a device held upright whose camera looks at the given
     * magnetic azimuth and is tilted down by the given pitch (degrees).
     */
    private static void orient(double azimuth, double pitch) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The field points north and down, 20 north and 40 down; the readings are projected from
        // it, so only its direction fixes the azimuth.
        double a = Math.toRadians(azimuth), t = Math.toRadians(pitch), h = 20, v = 40;
        // Device axes in east/north/up coordinates: x to the right, y up the screen, z out of it.
        double[] x = {Math.cos(a), -Math.sin(a), 0};
        double[] y = {Math.sin(t) * Math.sin(a), Math.sin(t) * Math.cos(a), Math.cos(t)};
        double[] z = {-Math.cos(t) * Math.sin(a), -Math.cos(t) * Math.cos(a), Math.sin(t)};
        double[] field = {0, h, -v};
        // An accelerometer at rest reads +9.81 along the axis pointing up, so each component is
        // that axis's up part times 9.81.
        float[] gravity = {(float) (9.81 * x[2]), (float) (9.81 * y[2]), (float) (9.81 * z[2])};
        // Each magnetic reading is the field projected onto one device axis.
        float[] magnetic = {(float) dot(x, field), (float) dot(y, field), (float) dot(z, field)};
        // Each registered sensor gets a vector: the accelerometer gets gravity, and any other
        // sensor, a rotation vector sensor included, gets the magnetic values.
        for (Sensor sensor : sensors.getSensorList(Sensor.TYPE_ALL))
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensor).setTimestamp(SystemClock.elapsedRealtimeNanos())
                    .setValues(sensor.getType() == Sensor.TYPE_ACCELEROMETER ? gravity : magnetic).build());
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field inherited from a
        // superclass is not found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Draws the view on a canvas of its own size, as the display does. */
    private static Bitmap draw(View view) {
        // The view must already be laid out; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Waits until the clusterer has finished every pending pass, then gives the markers shown. */
    @SuppressWarnings("unchecked")
    private static List<ClusterMarker> clusters(ARClusterView view) throws Exception {
        Object clusterer = field(view, "clusterRenderer");
        long end = System.currentTimeMillis() + 10000;
        // Polls the renderer's private updating flag every 10 ms for at most ten seconds.
        while (((java.util.concurrent.atomic.AtomicBoolean) field(clusterer, "updating")).get()) {
            assertTrue("clustering never ends", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        // Runs what the renderer posted to the main thread, so clusters holds its latest output.
        shadowOf(Looper.getMainLooper()).idle();
        // Copied before sorting so the view's own list keeps its order; sorting by centre x puts
        // the westmost marker at index 0.
        List<ClusterMarker> markers = new ArrayList<>((List<ClusterMarker>) field(view, "clusters"));
        markers.sort((p, q) -> Float.compare(p.cluster.getCenter().x, q.cluster.getCenter().x));
        return markers;
    }

    /** The screen x of a bearing when the camera looks at trueAzimuth. */
    private static float screenX(float width, double bearing, double trueAzimuth) {
        // width / FOV_X pixels per degree from the centre. E.g. width 1080, bearing 0, trueAzimuth
        // 4: 540 + 27 × (−4) = 432.
        return (float) (width / 2 + width / FOV_X * (bearing - trueAzimuth));
    }

    private static float declination(Location location) {
        // GeomagneticField takes the altitude in metres and the time in epoch milliseconds; a
        // positive declination means magnetic north lies east of true north.
        return new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(),
                (float) location.getAltitude(), location.getTime()).getDeclination();
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap for the view's touch
        // handling.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void compassShowsCameraCompassAndLocation() throws Exception {
        PhotoCompassActivity activity = open(true, null);
        assertEquals(folder.getTitle(), activity.getSupportActionBar().getTitle());
        // All four stored photos are counted, including the one off screen.
        assertEquals("4 objects", activity.getSupportActionBar().getSubtitle().toString());
        View camera = activity.findViewById(R.id.camera);
        assertTrue(((android.view.ViewGroup) camera).getChildAt(0) instanceof CameraPreview);
        // The camera the fragment opened is read from its private field; the 90° mounting must
        // turn the preview by 90.
        Camera device = (Camera) field(activity.getFragmentManager().findFragmentById(R.id.container), "camera");
        assertEquals(90, shadowOf(device).getDisplayOrientation());

        Location gps = fix(LocationManager.GPS_PROVIDER, 0, 5);
        shadowOf(locationManager()).simulateLocation(gps);
        shadowOf(Looper.getMainLooper()).idle();
        String text = ((TextView) activity.findViewById(R.id.location)).getText().toString();
        assertTrue(text, text.startsWith("GPS "));
        assertTrue(text, text.contains("48.2082° 16.3738° (~5 m) +180 m"));

        // The N tick stands where true north lies: west of the middle by the declination.
        orient(0, 0);
        View compass = activity.findViewById(R.id.compass);
        Bitmap shown = draw(compass);
        // With magnetic azimuth 0 the camera looks at true bearing equal to the declination, so
        // bearing 0 lies left of centre by the declination times width / 40.
        int x = Math.round(screenX(compass.getWidth(), 0, declination(gps)));
        int tick = shown.getPixel(x, compass.getHeight() / 2 + 20);
        // The pixel 20 below the vertical middle must be strongly red and mostly opaque.
        assertTrue(Integer.toHexString(tick), Color.red(tick) > 200 && Color.green(tick) < 50 && Color.alpha(tick) > 150);
    }

    @Test
    public void permissionsAreAskedAndTheScreenRestartsOnGrant() {
        PhotoCompassActivity activity = open(false, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The camera is asked for alone, with request code 1.
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        android.app.Fragment before = activity.getFragmentManager().findFragmentById(R.id.container);

        // The location request waits for the camera's answer, as a second pending request is dropped.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        // A denied camera leaves the same fragment in place.
        assertSame(before, activity.getFragmentManager().findFragmentById(R.id.container));
        request = shadowOf(activity).getLastRequestedPermission();
        // The camera's answer triggers the second request, code 2, for fine location.
        assertEquals(2, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        // Granting location replaces the container's fragment with a new instance.
        assertNotSame(before, activity.getFragmentManager().findFragmentById(R.id.container));
    }

    @Test
    public void clustersLieWhereTheProjectionPutsThem() throws Exception {
        // apply updates the in-memory preferences at once, so the screen reads metric units when
        // it starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_miles", false).apply();
        PhotoCompassActivity activity = open(true, null);
        ARClusterView view = activity.findViewById(R.id.photos);
        // Drawn once before the fix, so the screen has already drawn without any location.
        draw(view);
        // The fix arrives after the screen has started without any location.
        Location gps = fix(LocationManager.GPS_PROVIDER, 0, 5);
        shadowOf(locationManager()).simulateLocation(gps);
        shadowOf(Looper.getMainLooper()).idle();
        // Upright and facing magnetic north.
        orient(0, 0);

        List<ClusterMarker> markers = clusters(view);
        // The east photo is outside the 40° view and the two north photos merge, leaving two
        // markers.
        assertEquals(2, markers.size());
        // At magnetic azimuth 0, the true azimuth equals the declination, which is passed as
        // trueAzimuth.
        float north = declination(gps);
        PhotoCluster west = markers.get(0).cluster, ahead = markers.get(1).cluster;
        assertEquals(screenX(view.getWidth(), -15, north), west.getCenter().x, 2);
        assertEquals(screenX(view.getWidth(), 0, north), ahead.getCenter().x, 2);
        // With the camera level, the photos' horizon is the vertical middle.
        assertEquals(view.getHeight() / 2f, ahead.getCenter().y, 1);
        assertEquals(1, west.getCount());
        assertEquals(2, ahead.getCount());
        // minValue and maxValue hold the nearest and farthest distance in metres; the 2000 m photo
        // is shown as 2 km.
        assertEquals("2 km", FormatUtils.formatDistanceMetric(west.minValue));
        assertEquals("450 m", FormatUtils.formatDistanceMetric(ahead.minValue));
        assertEquals("820 m", FormatUtils.formatDistanceMetric(ahead.maxValue));
        // Two distances take a label of two lines, one distance a label of one.
        assertTrue(markers.get(1).labelBitmap.getHeight() > markers.get(0).labelBitmap.getHeight());
    }

    @Test
    public void tapOpensTheBalloonGridOrTheGallery() throws Exception {
        PhotoCompassActivity activity = open(true, null);
        ARClusterView view = activity.findViewById(R.id.photos);
        draw(view);
        shadowOf(locationManager()).simulateLocation(fix(LocationManager.GPS_PROVIDER, 0, 5));
        shadowOf(Looper.getMainLooper()).idle();
        orient(0, 0);
        List<ClusterMarker> markers = clusters(view);

        PhotoCluster ahead = markers.get(1).cluster;
        // Tapping 5 px above the centre lands on the marker: here the two-photo cluster opens the
        // balloon grid with both photos, and the single photo opens the gallery.
        tap(view, ahead.getCenter().x, ahead.getCenter().y - 5);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoGridBalloonActivity.class.getName(), intent.getComponent().getClassName());
        ObjectFolder chosen = (ObjectFolder) intent.getSerializableExtra("objectFolder");
        assertEquals(2, chosen.getObjects().size());

        PhotoCluster west = markers.get(0).cluster;
        tap(view, west.getCenter().x, west.getCenter().y - 5);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaGalleryActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, ((ObjectFolder) intent.getSerializableExtra("objectFolder")).getObjects().size());
    }

    @Test
    public void menuSwitchesToMapOrTiles() {
        PhotoCompassActivity activity = open(true, Intent.ACTION_GET_CONTENT);
        // Idling one simulated second runs delayed main-thread tasks before the menu is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        assertTrue(menu.findItem(R.id.menu_ar).isChecked());
        // While picking, the switch forwards the result: the map gets the same folder and action,
        // FLAG_ACTIVITY_FORWARD_RESULT is its only flag, and the compass finishes.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_map));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoMapActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(folder, intent.getParcelableExtra("objectFolder"));
        assertEquals(Intent.ACTION_GET_CONTENT, intent.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_FORWARD_RESULT, intent.getFlags());
        assertTrue(activity.isFinishing());

        activity = open(true, null);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_tiles));
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoGridActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(folder, intent.getParcelableExtra("objectFolder"));
        // Opened without an action, the tiles screen is started with no flags.
        assertEquals(0, intent.getFlags());
    }

    @Test
    public void imperialLabelsAndTiltMoveMarkersUp() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_miles", true).apply();
        // A device with a rotation vector sensor reports through it alone.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        // Added after setUp's two sensors, so the device now has all three.
        shadowOf(sensors).addSensor(rotation);
        PhotoCompassActivity activity = open(true, null);
        ARClusterView view = activity.findViewById(R.id.photos);
        draw(view);
        shadowOf(locationManager()).simulateLocation(fix(LocationManager.GPS_PROVIDER, 0, 5));
        shadowOf(Looper.getMainLooper()).idle();
        // Upright and facing north, tilted 10° down: turned 80° about the east axis from flat.
        double half = Math.toRadians(80) / 2;
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setTimestamp(SystemClock.elapsedRealtimeNanos())
                .setValues(new float[]{(float) Math.sin(half), 0, 0, (float) Math.cos(half)}).build(), rotation);

        List<ClusterMarker> markers = clusters(view);
        PhotoCluster west = markers.get(0).cluster, ahead = markers.get(1).cluster;
        // 2000 m ≈ 1.24 mi, shown as 1.2 mi; 450 m ≈ 492.1 yd and 820 m ≈ 896.8 yd, rounded to
        // whole yards.
        assertEquals("1.2 mi", FormatUtils.formatDistanceImperial(west.minValue));
        assertEquals("492 yd", FormatUtils.formatDistanceImperial(ahead.minValue));
        assertEquals("897 yd", FormatUtils.formatDistanceImperial(ahead.maxValue));
        // A camera tilted 10° down sees the photos' horizon 10° above the middle of the screen.
        float fovY = (float) Math.toDegrees(2 * Math.atan(4.0 / 3 * Math.tan(Math.toRadians(20))));
        // At height / fovY pixels per degree, the 10° shift puts the marker that many pixels above
        // the middle, within 1.5 px.
        assertEquals(view.getHeight() / 2f - view.getHeight() / fovY * 10, ahead.getCenter().y, 1.5);
    }

    @Test
    public void onlyBetterFixesReplaceTheLocation() {
        LocationManager locations = locationManager();
        // The newest last known fix wins when the others are more than a minute older.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 600000, 5));
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 1000, 500));
        PhotoCompassActivity activity = open(true, null);
        TextView text = activity.findViewById(R.id.location);
        assertTrue(text.getText().toString(), text.getText().toString().startsWith("NETWORK "));

        // Older by less than a minute but more accurate: taken.
        Location gps = fix(LocationManager.GPS_PROVIDER, 20000, 50);
        gps.setLatitude(48.3);
        shadowOf(locations).simulateLocation(gps);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text.getText().toString(), text.getText().toString().startsWith("GPS ") && text.getText().toString().contains("48.3000°"));

        // Newer but 250 m less accurate, from another provider: ignored.
        Location network = fix(LocationManager.NETWORK_PROVIDER, 10000, 300);
        network.setLatitude(48.4);
        shadowOf(locations).simulateLocation(network);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(text.getText().toString(), text.getText().toString().contains("48.4000°"));
    }
}
