package app.dranovio.settings;

import app.filelist.ObjectFolder;
import app.filter.CenterFilter;
import app.format.FormatUtils;
import app.map.cluster.ClusterRenderer;
import app.time.TimeRange;
import app.track.DistanceStore;
import app.track.TrackBuilder;
import app.track.TrackGroup;
import app.track.TrackPoint;
import app.track.TrackSegment2;
import app.ui.DurationIcon;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import geo.GeoPoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * The places where the logged track stayed at least five minutes, one marker each with a dial of
 * the time spent there: the same stays that the map's "duration of stay" list shows. For a
 * surroundings folder (type 18) they are the stays of the whole log inside its circle, otherwise
 * those in the folder's time range.
 */
public class StaysLayer implements ClusterRenderer {

    /** Stays shorter than this are left out, as in the list. */
    private static final long MIN_DURATION = 5 * 60 * 1000;

    private final ObjectFolder folder;
    private final DistanceStore host;
    private final int iconSize;
    private final List<Marker> markers = new ArrayList<>();
    private List<MarkerOptions> pendingOptions = null;
    private LatLngBounds bounds = null;
    private LatLngBounds pendingBounds = null;
    private TimeRange lastRange = null;
    private boolean loaded = false;
    private boolean visible = false;

    /**
     * @param iconSize the width and height of the dials in pixels
     */
    public StaysLayer(ObjectFolder folder, DistanceStore host, int iconSize) {
        this.folder = folder;
        this.host = host;
        this.iconSize = iconSize;
    }

    /** The stays of the folder in log order. */
    private List<TrackGroup> findStays(TimeRange timeRange) throws IOException {
        List<TrackSegment2> segments;
        if (folder != null && folder.getType() == 18) {
            segments = host.getSummaries();
            CenterFilter filter = (CenterFilter) folder.getFilter();
            for (Iterator<TrackSegment2> it = segments.iterator(); it.hasNext(); ) {
                if (!filter.accept(it.next().getCenter()))
                    it.remove();
            }
        } else if (timeRange != null) {
            List<TrackPoint> points = host.readRange(timeRange.getStart(), timeRange.getEnd());
            segments = TrackBuilder.findSegments(points);
        } else {
            return Collections.emptyList();
        }
        List<TrackGroup> groups = TrackBuilder.clusterSegments(segments);
        for (Iterator<TrackGroup> it = groups.iterator(); it.hasNext(); ) {
            if (it.next().getDuration() < MIN_DURATION)
                it.remove();
        }
        return groups;
    }

    @Override
    public synchronized void applyStyle(int mapType, boolean reloadItems, boolean ignoreCache, TimeRange timeRange) {
        if (!visible)
            return;
        if (loaded && !reloadItems && !ignoreCache && Objects.equals(lastRange, timeRange))
            return;
        List<TrackGroup> stays;
        try {
            stays = findStays(timeRange);
        } catch (IOException e) {
            // Left unloaded, so the next call reads the stays again.
            loaded = false;
            return;
        }
        List<MarkerOptions> options = new ArrayList<>();
        LatLngBounds.Builder builder = null;
        for (TrackGroup stay : stays) {
            GeoPoint center = stay.getCenter();
            LatLng latLng = new LatLng(center.getLatitude(), center.getLongitude());
            // The dial is centred on the place.
            options.add(new MarkerOptions().position(latLng)
                    .icon(BitmapDescriptorFactory.fromBitmap(DurationIcon.createBitmap(stay.getDuration(), iconSize)))
                    .anchor(0.5f, 0.5f)
                    .title(FormatUtils.formatDurationLong(stay.getDuration())));
            if (builder == null)
                builder = new LatLngBounds.Builder();
            builder.include(latLng);
        }
        pendingOptions = options;
        pendingBounds = builder == null ? null : builder.build();
        lastRange = timeRange;
        loaded = true;
    }

    @Override
    public synchronized void render(GoogleMap map) {
        if (!visible) {
            removeMarkers();
            // Shown again, the stays are read anew.
            loaded = false;
            return;
        }
        if (pendingOptions == null)
            return;
        removeMarkers();
        for (MarkerOptions option : pendingOptions)
            markers.add(map.addMarker(option));
        bounds = pendingBounds;
        pendingOptions = null;
        pendingBounds = null;
    }

    private void removeMarkers() {
        for (Marker marker : markers)
            marker.remove();
        markers.clear();
    }

    @Override
    public synchronized LatLngBounds getBounds() {
        return bounds;
    }

    @Override
    public synchronized void setVisible(boolean visible) {
        this.visible = visible;
    }
}
