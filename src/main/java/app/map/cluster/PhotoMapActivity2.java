/*
 * Shows the media objects of one folder as clustered markers on a Google map, with optional route
 * renderers and a live subtitle, and leaves the map setup, marker sources, units and list display
 * to subclasses. onCreate reads the folder and an optional center from the intent. onResume asks
 * for the map and for location updates. onMapReady applies the stored map type and camera, wires
 * the listeners and starts two scheduled tasks once the service is also ready. Each refresh goes
 * through loadMarkers: it requeries the store when needed, styles each renderer on a worker
 * thread, renders on the UI thread, then fits the camera or requests clusters.
 */
package app.map.cluster;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.CursorWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Point;
import android.graphics.drawable.NinePatchDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Spanned;
import android.view.Window;

import androidx.appcompat.app.ActionBar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import app.base.BaseActivity;
import app.browser.DocumentBrowser;
import compat.PermissionCompat;
import app.db.ClusterDatabase;
import cursor.MediaCursor;
import app.filelist.ObjectFolder;
import app.format.FormatUtils;
import app.filter.CenterFilter;
import geo.GeoPoint;
import media.MediaObject;
import sensor.LocationHelper;
import tiles.OverlayTileProvider;
import tiles.TileProviders;
import cursors.ClusterCursor;
import app.res.DrawableIds;
import app.res.IdRes;
import app.res.StringIds;
import app.store2.ObjectStore;
import app.time.TimeRange;
import threads.NamedThreadFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class PhotoMapActivity2<S> extends BaseActivity<S>
        implements
        LocationListener,
        LocationSource,
        GoogleMap.OnCameraIdleListener,
        OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMarkerDragListener {
    /**
     * Layout given to setContentView; it must contain the map fragment that onResume looks up by
     * IdRes.map.
     */
    private final int layoutId;
    /**
     * Null until onMapReady; volatile because the scheduler and loader threads read it.
     */
    protected volatile GoogleMap map = null;
    /**
     * Holds the cursor of the current query: created on the first load, given new cursors through
     * swapCursor, and closed on destroy or service disconnect. Readers acquire the cursor, check
     * isClosed and release it again.
     */
    protected volatile ClusterDatabase items = null;
    protected TileOverlay tileOverlay = null;
    private final List<LocationSource.OnLocationChangedListener> locationListeners =
            new ArrayList<>();
    /**
     * Set while a load is in flight so that overlapping loadMarkers calls return at once; cleared
     * at the end of finishLoad.
     */
    private final AtomicBoolean updating = new AtomicBoolean(false);
    /**
     * Draws the cluster markers and maps a clicked or dragged marker back to its cluster; built in
     * onCreate.
     */
    private ClusterManager markerOverlay;
    private ObjectStore db = null;
    /**
     * Best fix seen so far; it is replayed to each new location listener and kept across
     * recreation.
     */
    private Location lastLocation;
    /**
     * Non-null only while the refresh and subtitle tasks are scheduled; null is the signal to
     * start them again.
     */
    private ScheduledExecutorService executor = null;
    private ScheduledFuture<?> refreshTask;
    private ScheduledFuture<?> subtitleTask;
    /**
     * True until a load has fitted the camera to all items; saved with the instance state so
     * recreation keeps the current view.
     */
    private boolean moveToBounds = true;
    /**
     * Marker size in pixels, also used as padding when fitting bounds.
     */
    private int iconSize;
    /**
     * Optional position from the intent; the first load zooms to it.
     */
    private GeoPoint center = null;
    /**
     * Longest length reported by a measurable renderer during the last load, or null when none
     * reported one; read by the subtitle task.
     */
    private volatile Double routeLength = null;
    /**
     * Folder whose objects are shown; non-null after onCreate.
     */
    private ObjectFolder folder;

    public PhotoMapActivity2(Class<S> self, int layoutId) {
        super(self, 2);
        this.layoutId = layoutId;
    }

    /**
     * Periodic reload that keeps the cache and the camera, so only new store updates cause a
     * requery.
     */
    private void refresh() {
        loadMarkers(false, false);
    }

    /**
     * Starts a two-thread scheduler running a marker refresh every 30 seconds and a subtitle
     * update every 2 seconds, both starting at once. Callers first check that executor is null,
     * and onPause cancels both tasks and clears executor, so pause and resume stop and restart
     * them.
     */
    private void startTasks() {
        executor = Executors.newScheduledThreadPool(2, new NamedThreadFactory("PhotoMapActivity"));
        refreshTask = executor.scheduleWithFixedDelay(this::refresh, 0, 30, TimeUnit.SECONDS);
        final Runnable finalRunnable = new Runnable() {
            String subtitle;

            // Builds the subtitle off the UI thread from the item count, then the route length if
            // a route was measured, then the count of stored objects while the logger is scanning.
            @Override
            public void run() {
                int count = 0;
                if (items != null) {
                    CursorWrapper cursor = items.acquireCursor();
                    // With a closed cursor the run is skipped and the previous subtitle stays; the
                    // acquire is still paired with a release.
                    if (cursor.isClosed()) {
                        items.releaseCursor();
                        return;
                    }
                    count = cursor.getCount();
                    items.releaseCursor();
                }
                subtitle = Integer.toString(count);
                // One item gives the count followed by the singular word; zero or two items give
                // the plural word.
                if (count == 1) {
                    subtitle += " " + getResources().getString(StringIds.object_single);
                } else {
                    subtitle += " " + getResources().getString(StringIds.object_plural);
                }
                // Imperial output divides meters by meters per mile, so 3218.688 becomes 2.0
                // miles; the metric branch passes the meters unchanged.
                if (routeLength != null) {
                    if (isImperial()) {
                        // meters per mile
                        subtitle += ", "
                                + FormatUtils.formatDistanceImperial(
                                routeLength / 1609.344);
                    } else {
                        subtitle +=
                                ", "
                                        + FormatUtils.formatDistanceMetric(
                                        routeLength);
                    }
                }
                if (getActivityLogger().isScanning()) {
                    // db is set in onCreate, before the scheduler can start.
                    int tagged = db.countObjects();
                    subtitle += ", " + tagged;
                    if (tagged == 1) {
                        subtitle += " " + getResources().getString(StringIds.object_single);
                    } else {
                        subtitle += " " + getResources().getString(StringIds.object_plural);
                    }
                }
                final String text = subtitle;
                // The action bar is changed on the UI thread. The subtitle is set only when it
                // differs, so the 2-second tick does not touch an unchanged bar.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ActionBar bar = getSupportActionBar();
                        if (!text.equals(bar.getSubtitle())) {
                            bar.setSubtitle(text);
                        }
                    }
                });
            }
        };
        subtitleTask =
                executor.scheduleWithFixedDelay(finalRunnable, 0, 2000, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onServiceReady() {
        // The tasks need both the map and the service; whichever of onServiceReady and onMapReady
        // comes last starts them.
        if (executor == null && map != null) {
            startTasks();
        }
    }

    /**
     * Read from this activity's own preferences, not the file that holds the camera. Values 0 to 4
     * are the GoogleMap type constants, and 5 and 6 select tile overlays in onMapReady.
     */
    protected int getMapType() {
        return getPreferences(MODE_PRIVATE).getInt("mapType", GoogleMap.MAP_TYPE_NORMAL);
    }

    protected ObjectFolder getFolder() {
        return folder;
    }

    protected void setMapType(int type) {
        getPreferences(MODE_PRIVATE).edit().putInt("mapType", type).apply();
    }

    /**
     * Replaces any current tile overlay and shows the provider's attribution, or clears the
     * subtitle when the provider is null. It needs map to be set. zIndex -1 keeps the tiles below
     * overlays with the default z-index of 0.
     */
    protected void setTileProvider(OverlayTileProvider provider) {
        if (tileOverlay != null) {
            tileOverlay.remove();
            tileOverlay = null;
        }
        if (provider == null) {
            setSubtitle(null);
        } else {
            tileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(provider).zIndex(-1));
            setSubtitle(provider.getAttribution());
        }
    }

    protected abstract int getMarkerIconResource();

    protected abstract boolean isImperial();

    protected abstract void showList(List<MediaObject> relatedItems);

    protected abstract void setSubtitle(Spanned subtitle);

    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        // Replays the last fix to a new listener so the my-location dot can show before the next
        // update arrives.
        if (lastLocation != null) {
            listener.onLocationChanged(lastLocation);
        }
        locationListeners.add(listener);
    }

    protected abstract Collection<ClusterRenderer> getMarkerSources();

    /**
     * Returns without work if the map is not ready or another load is running. On the calling
     * thread it requeries when there is no data yet or the store reports updates, and on the first
     * such load it also gathers the bounds of all item positions. A worker thread then styles each
     * marker source, hands rendering to the UI thread and waits on a latch until all sources have
     * rendered before finishLoad runs.
     */
    protected void loadMarkers(boolean ignoreCache, boolean recenter) {
        if (map == null) {
            // It is not ready yet
            return;
        }
        if (updating.getAndSet(true)) {
            return;
        }
        List<LatLngBounds> bounds = null;
        boolean reloadItems = (items == null) || (db.getUpdateCount() > 0);
        boolean shouldMoveToBounds = moveToBounds;
        if (reloadItems) {
            // The count is reset before the query, so updates counted from here on cause another
            // requery on the next refresh.
            db.resetUpdateCount();
            // Only query at the beginning, or when new items may be found
            ClusterCursor cursor =
                    new ClusterCursor(db.queryObjectsFor(folder, true, getTimeZone()));
            if (shouldMoveToBounds) {
                // Cleared now so only this load fits the camera to the data.
                moveToBounds = false;
                bounds = new ArrayList<>();
                LatLngBounds.Builder builder = null;
                // An empty query leaves builder null, so no bounds come from the items.
                if (cursor.moveToFirst()) {
                    builder = new LatLngBounds.Builder();
                    while (!cursor.isAfterLast()) {
                        builder.include(new LatLng(cursor.getLatitude(), cursor.getLongitude()));
                        cursor.moveToNext();
                    }
                }
                // Filter type 18 carries a center point
                if (folder.getFilterType() == 18) {
                    CenterFilter f = (CenterFilter) folder.getFilter();
                    GeoPoint position = f.center;
                    // A center folder with no items still gets bounds built from that single
                    // point.
                    if (builder == null) {
                        builder = new LatLngBounds.Builder();
                    }
                    builder.include(new LatLng(position.getLatitude(), position.getLongitude()));
                }
                if (builder != null) {
                    bounds.add(builder.build());
                }
            }
            // The first cursor creates the holder; later cursors are swapped into the same holder.
            if (items == null) {
                items = new ClusterDatabase(cursor);
            } else {
                items.swapCursor(cursor);
            }
        }
        // Final copies for capture by the anonymous thread below.
        final boolean finalReloadItems = reloadItems;
        final List<LatLngBounds> finalBounds = bounds;
        final boolean finalRecenter = recenter;
        final boolean finalShouldMoveToBounds = shouldMoveToBounds;
        final boolean finalIgnoreCache = ignoreCache;
        // The time range is derived from the folder on the calling thread and given to every
        // marker source.
        final TimeRange timeFilter = DocumentBrowser.toTimeRange(folder, getTimeZone());
        new Thread("Map Object Adder") {
            // Runs on the UI thread once per marker source. It adds the source's bounds when a fit
            // is pending and keeps the largest measured length, so lengths 1200 and 800 leave
            // routeLength at 1200. countDown comes last, after the bounds and length are recorded.
            private void collectCluster(
                    ClusterRenderer markerSource, List<LatLngBounds> b, CountDownLatch cdl) {
                // Map objects have to be added on the UI thread
                markerSource.render(map);
                if (b != null) {
                    LatLngBounds latLngBounds = markerSource.getBounds();
                    if (latLngBounds != null) {
                        b.add(latLngBounds);
                    }
                }
                if (markerSource instanceof MeasurableRenderer) {
                    Double d = ((MeasurableRenderer) markerSource).getLength();
                    if (d != null && (routeLength == null || routeLength < d)) {
                        routeLength = d;
                    }
                }
                cdl.countDown();
            }

            // Runs on the UI thread after every source has rendered. With collected bounds, the
            // camera is fitted to their union at the screen size with iconSize padding, and the
            // camera move then ends in onCameraIdle, which requests clusters. Without a fit,
            // clusters are requested here when data, cache or recentering changed, because no
            // camera event will request them.
            private void finishLoad(
                    List<LatLngBounds> bounds,
                    boolean reloadItems,
                    boolean ignoreCache,
                    boolean recenter,
                    boolean shouldMoveToBounds) {
                if (bounds != null && !bounds.isEmpty()) {
                    // Including both corners of each box yields one box covering all of them.
                    LatLngBounds.Builder latLngBuilder = new LatLngBounds.Builder();
                    for (LatLngBounds b : bounds) {
                        latLngBuilder.include(b.northeast);
                        latLngBuilder.include(b.southwest);
                    }
                    Point size = new Point();
                    getWindowManager().getDefaultDisplay().getSize(size);
                    map.moveCamera(
                            CameraUpdateFactory.newLatLngBounds(
                                    latLngBuilder.build(), size.x, size.y, iconSize));
                } else if (
                        reloadItems || ignoreCache || recenter) {
                    markerOverlay.requestClusters(map, db, items, getZoomPadding());
                }
                // On the first load, zoom to the requested center
                if (shouldMoveToBounds && center != null) {
                    // This runs after the bounds fit, so a given center wins over it, at zoom
                    // level 4.
                    map.moveCamera(
                            CameraUpdateFactory.newLatLngZoom(
                                    new LatLng(center.getLatitude(), center.getLongitude()), 4));
                }
                // Cleared last, so a new load can start only after this one has moved the camera.
                updating.set(false);
            }

            @Override
            public void run() {
                // Styling runs here, off the UI thread, and rendering is posted to the UI thread.
                // With no sources the latch starts at zero and await returns at once.
                final Collection<ClusterRenderer> markerSources = getMarkerSources();
                final CountDownLatch latch = new CountDownLatch(markerSources.size());
                // Reset so that a route which is now hidden drops out of the subtitle;
                // collectCluster raises it again.
                routeLength = null;
                int mapType = getMapType();
                for (ClusterRenderer markerSource : markerSources) {
                    markerSource.applyStyle(mapType, finalReloadItems, finalIgnoreCache, timeFilter);
                    runOnUiThread(() -> collectCluster(markerSource, finalBounds, latch));
                }
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and skips finishLoad.
                    Thread.currentThread().interrupt();
                    return;
                }
                runOnUiThread(
                        () ->
                                finishLoad(
                                        finalBounds,
                                        finalReloadItems,
                                        finalIgnoreCache,
                                        finalRecenter,
                                        finalShouldMoveToBounds));
            }
        }.start();
    }

    @Override
    public void deactivate() {
        // Drops all listeners; activate adds them again.
        locationListeners.clear();
    }

    @Override
    public void onCameraIdle() {
        // Each time the camera settles, clusters are rebuilt for the new view.
        markerOverlay.requestClusters(map, db, items, getZoomPadding());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The size is density times 80 dp, rounded: 2.0 × 80 + 0.5 gives 160 px. It grows to 90 dp
        // when more than five markers fit across the short side, so 1080 / 160 = 6 gives 180 px.
        iconSize = (int) (getResources().getDisplayMetrics().density * 80.0F + 0.5F);
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // Landscape tests the height and portrait tests the width, which is the short side in each
        // orientation.
        if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            if (size.y / iconSize > 5) {
                iconSize = (int) (getResources().getDisplayMetrics().density * 90.0F + 0.5F);
            }
        } else {
            if (size.x / iconSize > 5) {
                iconSize = (int) (getResources().getDisplayMetrics().density * 90.0F + 0.5F);
            }
        }
        NinePatchDrawable d;
        Bitmap bitmap1;
        {
            // The marker frame is a nine-patch resource, and its chunk tells the drawable how to
            // stretch.
            Bitmap d9Image = BitmapFactory.decodeResource(getResources(), DrawableIds.marker_frame);
            byte[] chunk = d9Image.getNinePatchChunk();
            NinePatch np = new NinePatch(d9Image, chunk, null);

            d = new NinePatchDrawable(getResources(), np);
            bitmap1 = BitmapFactory.decodeResource(getResources(), getMarkerIconResource());
        }
        markerOverlay = new ClusterManager(this, d, bitmap1, iconSize);
        super.onCreate(savedInstanceState);
        db = ObjectStore.getInstance(this);

        // requestFeature has to come before setContentView, otherwise Android throws. The overlay
        // feature lets the action bar float over the map.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(layoutId);

        // After recreation the saved fix and fit flag come back. Otherwise a last-known fix is
        // looked up with the same 20000 and 100.0F limits that onLocationChanged uses.
        if (savedInstanceState != null) {
            lastLocation = savedInstanceState.getParcelable("bestLocation");
            moveToBounds = savedInstanceState.getBoolean("moveToBounds");
        } else {
            lastLocation =
                    LocationHelper.getLastKnownLocation(
                            (LocationManager) getSystemService(Context.LOCATION_SERVICE),
                            20000L,
                            100.0F);
        }
        // Without a folder extra the activity falls back to an all-objects folder, so later code
        // uses folder without null checks.
        folder = (ObjectFolder) getIntent().getSerializableExtra("objectFolder");
        if (folder == null) {
            folder =
                    new ObjectFolder(0, null, getResources().getString(StringIds.all_objects), Collections.emptyList(), 0);
        }
        center = (GeoPoint) getIntent().getSerializableExtra("center");
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle(folder.getName());
    }

    protected abstract int getZoomPadding();

    protected abstract TimeZone getTimeZone();

    @Override
    protected void onDestroy() {
        // Closes the cursor holder and releases the store obtained with getInstance in onCreate.
        super.onDestroy();
        if (items != null) {
            items.close();
        }
        ObjectStore.release();
    }

    @Override
    public void onLocationChanged(Location location) {
        // A fix replaces lastLocation only when LocationHelper rates it better, and only such
        // fixes reach the map listeners.
        if (LocationHelper.isBetterLocation(
                location, lastLocation, 20000L, 100.0F)) {
            lastLocation = location;
            for (LocationSource.OnLocationChangedListener l : locationListeners) {
                l.onLocationChanged(lastLocation);
            }
        }
    }

    protected abstract void initMap();

    @Override
    public void onMapReady(GoogleMap router) {
        // Keeps the map and lets the subclass set it up. Types 0 to 4 use the matching GoogleMap
        // type with no overlay; 5 and 6 show no base map, cap the zoom and add a tile overlay. Any
        // other value leaves the map type unchanged and adds no overlay.
        map = router;
        initMap();
        switch (getMapType()) {
            case 0:
                router.setMapType(GoogleMap.MAP_TYPE_NONE);
                router.resetMinMaxZoomPreference();
                setTileProvider(null);
                break;
            case 1:
                router.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                router.resetMinMaxZoomPreference();
                setTileProvider(null);
                break;
            case 2:
                router.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                router.resetMinMaxZoomPreference();
                setTileProvider(null);
                break;
            case 3:
                router.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                router.resetMinMaxZoomPreference();
                setTileProvider(null);
                break;
            case 4:
                router.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                router.resetMinMaxZoomPreference();
                setTileProvider(null);
                break;

            case 5:
                router.setMapType(GoogleMap.MAP_TYPE_NONE);
                router.setMaxZoomPreference(20);
                setTileProvider(TileProviders.forName("OSM"));
                break;
            case 6:
                router.setMapType(GoogleMap.MAP_TYPE_NONE);
                router.setMaxZoomPreference(14);
                setTileProvider(TileProviders.forName("Watercolor"));
                break;
        }
        // Restores the camera saved in onPause. On the first run every value defaults to 0, which
        // puts the camera at latitude 0, longitude 0 at zoom 0.
        SharedPreferences preferences = getSharedPreferences("PhotoMapActivity", MODE_PRIVATE);
        router.moveCamera(
                CameraUpdateFactory.newCameraPosition(
                        new CameraPosition(
                                new LatLng(
                                        preferences.getFloat("latitude", 0f),
                                        preferences.getFloat("longitude", 0f)),
                                preferences.getFloat("zoom", 0f),
                                preferences.getFloat("tilt", 0f),
                                preferences.getFloat("bearing", 0f))));
        // The activity is the location source, so the my-location layer shows the fixes passed on
        // by onLocationChanged.
        router.setLocationSource(this);
        // The my-location layer is enabled only when either location permission is granted.
        if (PermissionCompat.checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || PermissionCompat.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            router.setMyLocationEnabled(true);
        }
        router.setOnCameraIdleListener(this);
        router.setOnMarkerClickListener(this);
        router.setOnMarkerDragListener(this);
        // Starts the tasks here when the service is already up; otherwise onServiceReady starts
        // them.
        if (executor == null && getActivityLogger() != null) {
            startTasks();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // A marker that is not a cluster returns false, so the map's default handling runs. For a
        // cluster, the ids are cursor positions; each is read as a media object and the list goes
        // to showList. If the cursor is closed partway through, the click is consumed and no list
        // is shown.
        Cluster cluster = markerOverlay.getCluster(marker);
        if (cluster == null) {
            return false;
        }
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audio.playSoundEffect(AudioManager.FX_KEY_CLICK);
        List<MediaObject> relatedItems = new ArrayList<>(cluster.size());
        for (int id : cluster.getIds()) {
            MediaCursor cursor1 = items.acquireCursor();
            if (cursor1.isClosed()) {
                items.releaseCursor();
                return true;
            }
            cursor1.moveToPosition(id);
            relatedItems.add(cursor1.getMediaObject());
            items.releaseCursor();
        }
        showList(relatedItems);
        return true;
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
        // A drag start on a cluster zooms into it: the markers are cleared and the camera animates
        // to fit the cluster's items with iconSize padding, after which onCameraIdle rebuilds
        // clusters at the new zoom.
        Cluster cluster = markerOverlay.getCluster(marker);
        if (cluster == null) {
            return;
        }
        MediaCursor cursor2 = items.acquireCursor();
        if (cursor2.isClosed()) {
            items.releaseCursor();
            return;
        }
        markerOverlay.clearMarkers();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int id : cluster.getIds()) {
            cursor2.moveToPosition(id);
            builder.include(new LatLng(cursor2.getLatitude(), cursor2.getLongitude()));
        }
        items.releaseCursor();
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        map.animateCamera(
                CameraUpdateFactory.newLatLngBounds(
                        builder.build(), size.x, size.y, iconSize));
    }

    @Override
    public void onProviderDisabled(String string) {
    }

    @Override
    public void onProviderEnabled(String string) {
    }

    @Override
    public void onStatusChanged(String string, int n, Bundle bundle) {
    }

    @Override
    protected void onPause() {
        // Stops location updates and both tasks; cancel(false) lets a pass that is already running
        // finish. Clearing executor lets onResume or onServiceReady schedule new tasks. The camera
        // is saved to the same file that onMapReady reads.
        super.onPause();
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        if (executor != null) {
            refreshTask.cancel(false);
            subtitleTask.cancel(false);
            executor.shutdown();
            executor = null;
        }
        if (map != null) {
            CameraPosition camera = map.getCameraPosition();
            getSharedPreferences("PhotoMapActivity", MODE_PRIVATE)
                    .edit()
                    .putFloat("bearing", camera.bearing)
                    .putFloat("latitude", (float) camera.target.latitude)
                    .putFloat("longitude", (float) camera.target.longitude)
                    .putFloat("tilt", camera.tilt)
                    .putFloat("zoom", camera.zoom)
                    .apply();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume the map is requested asynchronously and onMapReady starts the tasks;
        // later resumes restart them here when the service is ready.
        if (map == null) {
            ((MapFragment) getFragmentManager().findFragmentById(IdRes.map)).getMapAsync(this);
        } else {
            if (executor == null && getActivityLogger() != null) {
                startTasks();
            }
        }
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // getProviders(false) also lists disabled providers. Updates are requested with no time or
        // distance limit, and a provider that throws SecurityException is skipped.
        for (String provider : manager.getProviders(false)) {
            try {
                manager.requestLocationUpdates(provider, 0, 0, this);
            } catch (SecurityException e) {
                // Nothing to do, just ignore this provider
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (lastLocation != null) {
            outState.putParcelable("bestLocation", lastLocation);
        }
        // moveToBounds is saved so that a recreated activity does not fit the camera again.
        outState.putBoolean("moveToBounds", moveToBounds);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        super.onServiceDisconnected(name);
        // The holder is closed when the service goes away; readers that check isClosed then skip
        // their work.
        if (items != null) {
            items.close();
        }
    }
}
