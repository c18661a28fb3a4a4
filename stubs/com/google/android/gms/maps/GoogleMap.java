// Stand-in for Google Maps (play-services-maps) GoogleMap, written for this project's build and
// Robolectric runs; Google Play services cannot run here.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The map of a MapFragment. It keeps what the code puts on it (markers, polylines, circles, tile
 * overlays; readable back through getMarkers() and the like), the camera, map type, zoom limits
 * and padding, and draws all of it into the fragment's view. Camera moves take effect at once and
 * the camera-idle listener is called afterwards on the main thread.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    static final float MIN_ZOOM = 0f;
    static final float MAX_ZOOM = 21f;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final List<Marker> markers = new CopyOnWriteArrayList<>();
    private final List<Polyline> polylines = new CopyOnWriteArrayList<>();
    private final List<Circle> circles = new CopyOnWriteArrayList<>();
    private final List<TileOverlay> tileOverlays = new CopyOnWriteArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final MapPainter painter = new MapPainter(this);
    private final Runnable changed = this::onOverlaysChanged;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private volatile Context context;
    private volatile View view;
    private volatile CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
    private volatile int mapType = MAP_TYPE_NORMAL;
    private volatile float minZoomPreference = MIN_ZOOM;
    private volatile float maxZoomPreference = MAX_ZOOM;
    private volatile int[] padding = new int[4];
    private volatile OnCameraIdleListener onCameraIdleListener;
    private volatile OnMarkerClickListener onMarkerClickListener;
    private volatile OnMarkerDragListener onMarkerDragListener;
    private volatile LocationSource locationSource;
    private volatile boolean myLocationEnabled;
    private volatile boolean locationSourceActive;
    private volatile Location myLocation;

    GoogleMap() {
    }

    // ---- what is on the map ----

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, changed);
        markers.add(marker);
        invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, changed);
        polylines.add(polyline);
        invalidate();
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, changed);
        circles.add(circle);
        invalidate();
        return circle;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options, changed);
        tileOverlays.add(overlay);
        invalidate();
        return overlay;
    }

    /** Removes all markers, polylines, circles and tile overlays. */
    public void clear() {
        for (Marker m : markers) m.remove();
        for (Polyline p : polylines) p.remove();
        for (Circle c : circles) c.remove();
        for (TileOverlay t : tileOverlays) t.remove();
    }

    /** The markers now on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public List<Circle> getCircles() {
        return new ArrayList<>(circles);
    }

    public List<TileOverlay> getTileOverlays() {
        return new ArrayList<>(tileOverlays);
    }

    // ---- camera ----

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.apply(this);
        camera = new CameraPosition(next.target, clampZoom(next.zoom), next.tilt, next.bearing);
        invalidate();
        postCameraIdle();
    }

    /** Moves at once; there is no animation here. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        int[] size = viewSize();
        CameraPosition c = camera;
        return new Projection(c.target, c.zoom, c.bearing, size[0], size[1], padding, density());
    }

    public float getMaxZoomLevel() {
        // This stub always gives 21, whatever the map type or camera position; the real map
        // reports the maximum for the current position and map type.
        return MAX_ZOOM;
    }

    public void setMaxZoomPreference(float maxZoom) {
        maxZoomPreference = maxZoom;
        if (minZoomPreference > maxZoom) {
            minZoomPreference = maxZoom;
        }
        reclampCamera();
    }

    public void resetMinMaxZoomPreference() {
        minZoomPreference = MIN_ZOOM;
        maxZoomPreference = MAX_ZOOM;
    }

    /** Keeps the camera target in the middle of the view less these pixels. */
    public void setPadding(int left, int top, int right, int bottom) {
        padding = new int[] {left, top, right, bottom};
        invalidate();
    }

    // ---- map type and settings ----

    public void setMapType(int type) {
        mapType = type;
        invalidate();
    }

    public int getMapType() {
        return mapType;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    // ---- my location ----

    /** Throws SecurityException without a location permission, like the real map. */
    public void setMyLocationEnabled(boolean enabled) {
        Context ctx = context;
        // Until attach or attachContext supplies a context, this check is skipped and enabling
        // always succeeds; the real map checks the permission on every call.
        if (enabled && ctx != null
                && ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
        updateLocationSource();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setLocationSource(LocationSource source) {
        if (locationSourceActive && locationSource != null) {
            locationSource.deactivate();
            locationSourceActive = false;
        }
        locationSource = source;
        updateLocationSource();
    }

    /** The last fix the location source gave while the my-location layer was on, or null. */
    public Location getMyLocation() {
        return myLocation;
    }

    private void updateLocationSource() {
        LocationSource source = locationSource;
        // With no source set, nothing ever supplies a fix and getMyLocation stays null; the real
        // map then falls back to its built-in location source.
        if (source == null) {
            return;
        }
        if (myLocationEnabled && !locationSourceActive) {
            locationSourceActive = true;
            source.activate(location -> {
                myLocation = location;
                invalidate();
            });
        } else if (!myLocationEnabled && locationSourceActive) {
            locationSourceActive = false;
            source.deactivate();
        }
    }

    // ---- listeners ----

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDragListener = listener;
    }

    // ---- snapshot ----

    /** Draws the map view (or, without one, the map at screen size) into a new bitmap. */
    public void snapshot(SnapshotReadyCallback callback) {
        View v = view;
        final Bitmap bitmap;
        if (v != null && v.getWidth() > 0 && v.getHeight() > 0) {
            bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(bitmap));
        } else {
            int[] size = viewSize();
            bitmap = Bitmap.createBitmap(Math.max(1, size[0]), Math.max(1, size[1]), Bitmap.Config.ARGB_8888);
            draw(new Canvas(bitmap), bitmap.getWidth(), bitmap.getHeight());
        }
        mainHandler.post(() -> callback.onSnapshotReady(bitmap));
    }

    // ---- package parts for MapFragment, the view and CameraUpdateFactory ----

    void attach(Context context, View view) {
        this.context = context;
        this.view = view;
    }

    void attachContext(Context context) {
        this.context = context;
    }

    void detach(View view) {
        if (this.view == view) {
            this.view = null;
        }
    }

    void draw(Canvas canvas, int width, int height) {
        painter.draw(canvas, width, height, resources());
    }

    /** A tap at a view pixel: the topmost marker under it is clicked. */
    boolean onTap(int x, int y) {
        Marker marker = painter.markerAt(x, y, resources());
        if (marker == null) {
            return false;
        }
        OnMarkerClickListener listener = onMarkerClickListener;
        // Unlike the real map, this default opens no info window.
        if (listener == null || !listener.onMarkerClick(marker)) {
            // The default click centres the camera on the marker.
            animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        }
        return true;
    }

    /** A long press on a draggable marker starts and ends a drag that leaves it in place. */
    boolean onLongPress(int x, int y) {
        Marker marker = painter.markerAt(x, y, resources());
        OnMarkerDragListener listener = onMarkerDragListener;
        if (marker == null || !marker.isDraggable() || listener == null) {
            return false;
        }
        // onMarkerDrag is never called here, while a real drag reports each move as the finger
        // goes.
        listener.onMarkerDragStart(marker);
        listener.onMarkerDragEnd(marker);
        return true;
    }

    void onViewSizeChanged() {
        invalidate();
        postCameraIdle();
    }

    /** The view's size, or the screen's while the view is not laid out. */
    int[] viewSize() {
        View v = view;
        if (v != null && v.getWidth() > 0 && v.getHeight() > 0) {
            return new int[] {v.getWidth(), v.getHeight()};
        }
        DisplayMetrics dm = resources().getDisplayMetrics();
        return new int[] {Math.max(1, dm.widthPixels), Math.max(1, dm.heightPixels)};
    }

    int[] getPaddingArray() {
        return padding;
    }

    float density() {
        return resources().getDisplayMetrics().density;
    }

    List<Marker> markerList() {
        return markers;
    }

    List<Polyline> polylineList() {
        return polylines;
    }

    List<Circle> circleList() {
        return circles;
    }

    List<TileOverlay> tileOverlayList() {
        return tileOverlays;
    }

    boolean isMyLocationShown() {
        return myLocationEnabled && myLocation != null;
    }

    void invalidate() {
        View v = view;
        if (v != null) {
            v.postInvalidate();
        }
    }

    private Resources resources() {
        Context ctx = context;
        return ctx != null ? ctx.getResources() : Resources.getSystem();
    }

    private float clampZoom(float zoom) {
        float min = Math.max(MIN_ZOOM, minZoomPreference);
        float max = Math.min(MAX_ZOOM, maxZoomPreference);
        return Math.max(min, Math.min(max, zoom));
    }

    private void reclampCamera() {
        CameraPosition c = camera;
        float zoom = clampZoom(c.zoom);
        if (zoom != c.zoom) {
            camera = new CameraPosition(c.target, zoom, c.tilt, c.bearing);
            invalidate();
            postCameraIdle();
        }
    }

    private void postCameraIdle() {
        mainHandler.post(() -> {
            OnCameraIdleListener listener = onCameraIdleListener;
            if (listener != null) {
                listener.onCameraIdle();
            }
        });
    }

    private void onOverlaysChanged() {
        markers.removeIf(Marker::isRemoved);
        polylines.removeIf(Polyline::isRemoved);
        circles.removeIf(Circle::isRemoved);
        tileOverlays.removeIf(TileOverlay::isRemoved);
        invalidate();
    }
}
