/*
 * Draws a line through the positions of the items in a shared cursor, ordered by capture time, and
 * reports the line's length. The map activity calls applyStyle off the UI thread, where it builds
 * line options and a pending length; render, on the UI thread, swaps the new polyline in and
 * publishes that length. Both do nothing while the route is hidden, and getBounds returns null, so
 * the route never takes part in camera fitting.
 */
package app.map.cluster;

import android.database.CursorWrapper;
import android.graphics.Color;

import app.db.ClusterDatabase;
import cursor.MediaCursor;
import geo.GeoPoint;
import app.time.TimeRange;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.TreeMap;

public class PolylineRoute
        implements
                MeasurableRenderer {
    private final ClusterDatabase cursorSource;
    private final TimeZone timeZone;
    /**
     * Time filter of the last build, used to skip rebuilding when nothing has changed.
     */
    private TimeRange lastParams = null;
    private Polyline polyline = null;
    private Double length = null;
    /**
     * Options and length built by applyStyle and waiting for render; both are null once rendered.
     */
    private PolylineOptions options = null;
    private Double pendingLength = null;
    private boolean visible = false;

    public PolylineRoute(ClusterDatabase cursorSource, TimeZone timeZone) {
        this.cursorSource = cursorSource;
        this.timeZone = timeZone;
    }

    /**
     * Types 1, 3 and 5 get a thin translucent blue line, type 6 a thicker bluish one, and every
     * other type a yellow line.
     */
    private void setLineStyle(PolylineOptions router, int mapType) {
        switch (mapType) {
            case GoogleMap.MAP_TYPE_NORMAL:
            case GoogleMap.MAP_TYPE_TERRAIN:
            case 5:
                router.color(Color.argb(100, 0, 0, 255)).width(6);
                break;
            case 6:
                router.color(Color.argb(150, 50, 50, 200)).width(12);
                break;
            default:
                router.color(Color.argb(150, 255, 255, 0)).width(6);
                break;
        }
    }

    @Override
    public void applyStyle(
            int mapType, boolean reloadItems, boolean ignoreCache, TimeRange timeFilter) {
        if (!visible) {
            return;
        }
        // Nothing has changed and a line is already drawn, so options stays null and render keeps
        // the current line.
        if (!reloadItems && !ignoreCache && Objects.equals(lastParams, timeFilter) && polyline != null) {
            return;
        }
        lastParams = timeFilter;
        options = new PolylineOptions();
        setLineStyle(options, mapType);
        pendingLength = 0d;
        CursorWrapper cursor = cursorSource.acquireCursor();
        // A closed cursor leaves empty options with length 0, so render draws an empty line.
        if (cursor.isClosed()) {
            cursorSource.releaseCursor();
            return;
        }
        // Sorted by time, so the route follows the order in which the items were taken
        Map<Long, LatLng> routeItems = new TreeMap<>();
        MediaCursor mediaCursor = new MediaCursor(cursor.getWrappedCursor());
        // The wrapped cursor is walked from the start; rows with no latitude or date, or outside
        // the filter, are left out.
        mediaCursor.moveToPosition(-1);
        while (mediaCursor.moveToNext()) {
            Double latitude = mediaCursor.getLatitude();
            if (latitude == null) {
                continue;
            }
            Date timestamp = mediaCursor.getDate(timeZone);
            if (timestamp == null) {
                continue;
            }
            if (timeFilter != null && !timeFilter.contains(timestamp.getTime())) {
                continue;
            }
            // Keys are milliseconds, so when two rows share a time only the later row's point is
            // kept.
            routeItems.put(timestamp.getTime(), new LatLng(latitude, mediaCursor.getLongitude()));
        }
        // Resets the shared cursor's position before releasing it.
        cursor.moveToPosition(-1);
        cursorSource.releaseCursor();
        LatLng previous = null;
        for (LatLng latLng : routeItems.values()) {
            // Equal consecutive points are added once: A, A, B gives A then B and a single segment
            // A–B.
            if (latLng.equals(previous)) {
                continue;
            }
            options.add(latLng);
            if (previous != null) {
                // The length is the sum of distances between consecutive kept points; the activity
                // reads it as meters.
                pendingLength +=
                        GeoPoint.distance(
                                new GeoPoint(previous.latitude, previous.longitude),
                                new GeoPoint(latLng.latitude, latLng.longitude));
            }
            previous = latLng;
        }
    }

    @Override
    public void render(GoogleMap router) {
        if (!visible) {
            if (polyline != null) {
                // The route is hidden, so remove it from the map
                polyline.remove();
                polyline = null;
                // length is cleared as well, so the activity no longer counts this route.
                length = null;
            }
            return;
        } else {
            if (options == null) {
                // Nothing has changed, nothing to do
                return;
            }
            // The old line is removed before the new one is added, so only one line is on the map
            // at a time.
            if (polyline != null) {
                polyline.remove();
            }
            // Add the polyline to the map and publish its length
            polyline = router.addPolyline(options);
            length = pendingLength;
            options = null;
            pendingLength = null;
        }
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public Double getLength() {
        return length;
    }

    @Override
    public LatLngBounds getBounds() {
        return null;
    }
}
