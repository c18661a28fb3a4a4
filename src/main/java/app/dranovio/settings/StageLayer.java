package app.dranovio.settings;

import android.graphics.Color;

import app.map.cluster.ClusterRenderer;
import app.time.TimeRange;
import app.track.DistanceStore;
import app.track.TrackPoint;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.util.List;

/**
 * The section of the logged track selected in the map's list, drawn as a wide line over the other
 * layers. applyStyle reads its points off the UI thread; render puts the line on the map.
 */
public class StageLayer implements ClusterRenderer {

    private final TimeRange stage;
    private final DistanceStore host;
    private Polyline polyline = null;
    private PolylineOptions pendingOptions = null;
    private LatLngBounds bounds = null;
    private LatLngBounds pendingBounds = null;
    private boolean loaded = false;
    private boolean visible = false;

    public StageLayer(TimeRange stage, DistanceStore host) {
        this.stage = stage;
        this.host = host;
    }

    @Override
    public synchronized void applyStyle(int mapType, boolean reloadItems, boolean ignoreCache, TimeRange timeRange) {
        // The stage is fixed; its points are read again only when the data or the map type changed.
        if (!visible || (loaded && !reloadItems && !ignoreCache))
            return;
        List<TrackPoint> points;
        try {
            points = host.readRange(stage.getStart(), stage.getEnd());
        } catch (IOException e) {
            // Left unloaded, so the next call reads the stage again.
            loaded = false;
            return;
        }
        PolylineOptions options = new PolylineOptions().zIndex(1);
        // Red stands out on the street maps, the tracks and the satellite images alike.
        if (mapType == 6)
            options.color(Color.argb(200, 200, 0, 0)).width(16);
        else
            options.color(Color.argb(200, 255, 0, 0)).width(10);
        LatLngBounds.Builder builder = null;
        for (TrackPoint point : points) {
            LatLng latLng = new LatLng(point.getLatitude(), point.getLongitude());
            options.add(latLng);
            if (builder == null)
                builder = new LatLngBounds.Builder();
            builder.include(latLng);
        }
        pendingOptions = options;
        pendingBounds = builder == null ? null : builder.build();
        loaded = true;
    }

    @Override
    public synchronized void render(GoogleMap map) {
        if (!visible) {
            removeLine();
            loaded = false;
            return;
        }
        if (pendingOptions == null)
            return;
        removeLine();
        polyline = map.addPolyline(pendingOptions);
        bounds = pendingBounds;
        pendingOptions = null;
        pendingBounds = null;
    }

    @Override
    public synchronized LatLngBounds getBounds() {
        return bounds;
    }

    @Override
    public synchronized void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Takes the line off the map; the layer is not used afterwards. */
    public synchronized void clear() {
        removeLine();
        pendingOptions = null;
        bounds = null;
        loaded = false;
    }

    private void removeLine() {
        if (polyline != null) {
            polyline.remove();
            polyline = null;
        }
    }
}
