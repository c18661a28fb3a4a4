/*
 * Draws one time range of a recorded track as coloured polylines with start and stop markers, and
 * reports its length and bounds, as a MeasurableRenderer. applyStyle reads the points from the
 * DistanceStore and computes pending line options, markers, length and bounds. render then
 * replaces what is on the map with that pending state. Nothing is recomputed while the renderer is
 * hidden. The track is split into separate polylines wherever the transparency changes, and the
 * transparency depends on the time gap between points.
 */
package app.dranovio.settings;

import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import app.map.cluster.MeasurableRenderer;
import app.track.DistanceStore;
import app.track.TrackPoint;

import eu.brisario.photomap.pro.R;

import geo.GeoPoint;
import app.time.TimeRange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class TrackPolylines implements MeasurableRenderer {

    private final DistanceStore host;
    /**
     * Range that the pending or drawn options were built from; applyStyle compares against it to
     * skip needless rebuilds.
     */
    private TimeRange track = null;
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<PolylineOptions> polylineOptions = new ArrayList<>();
    /**
     * Sum of GeoPoint.distance over the drawn track; null while hidden or before the first render.
     */
    private Double length = null;
    private Double pendingLength = null;
    private Marker startMarker = null;
    private Marker stopMarker = null;
    private MarkerOptions startOptions = null;
    private MarkerOptions stopOptions = null;
    private LatLngBounds bounds = null;
    private LatLngBounds pendingBounds = null;
    private boolean visible = false;

    public TrackPolylines(DistanceStore host) {
        this.host = host;
    }

    /**
     * Sets colour and width from the track state at the given alpha. States 1, 3 and 5 share one
     * colour at width 6, state 6 gets another colour at width 12, and any other state gets a third
     * colour at width 6. TrackSet uses this too.
     */
    static void styleLine(PolylineOptions polylineOption, int trackState, int alpha) {
        switch (trackState) {
            case 1:
            case 3:
            case 5:
                polylineOption.color(Color.argb(alpha, 200, 0, 255)).width(6);
                break;
            case 6:
                polylineOption.color(Color.argb(alpha, 150, 50, 200)).width(12);
                break;
            default:
                polylineOption.color(Color.argb(alpha, 0, 255, 255)).width(6);
        }
    }

    @Override
    public void applyStyle(int state, boolean doClean, boolean doDirty, TimeRange range) {
        if (!visible) {
            return;
        }
        // Rebuilds when asked to, when the range changed, or when nothing has been drawn yet;
        // otherwise the pending and drawn state stay as they are.
        if (doClean || doDirty || !Objects.equals(track, range) || polylines.isEmpty()) {
            track = range;
            List<TrackPoint> points1;
            if (range == null) {
                points1 = Collections.emptyList();
            } else {
                try {
                    points1 = host.readRange(range.getStart(), range.getEnd());
                } catch (IOException ex) {
                    // Leave the range unmarked so the next call retries
                    track = null;
                    points1 = Collections.emptyList();
                }
            }
            LatLngBounds.Builder builder;
            // The builder stays null only for an empty list, and then the loop below never runs,
            // so its builder.include calls never see null.
            if (points1.isEmpty()) {
                startOptions = null;
                stopOptions = null;
                builder = null;
            } else {
                builder = new LatLngBounds.Builder();
                startOptions = new MarkerOptions()
                        .position(new LatLng(points1.get(0).getLatitude(), points1.get(0).getLongitude()))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_start));
                stopOptions = new MarkerOptions()
                        .position(new LatLng(points1.get(points1.size() - 1).getLatitude(), points1.get(points1.size() - 1).getLongitude()))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_stop));
            }
            // Every rebuild, even an empty one, leaves at least one option in the list, so the
            // following render sees pending work and redraws.
            polylineOptions.clear();
            pendingLength = 0D;
            PolylineOptions polylineOption = new PolylineOptions();
            polylineOptions.add(polylineOption);
            Integer previousAlpha = null;
            TrackPoint previous = null;
            for (TrackPoint current : points1) {
                if (previous == null) {
                    LatLng latLng = new LatLng(current.getLatitude(), current.getLongitude());
                    polylineOption.add(latLng);
                    builder.include(latLng);
                } else if (previous.getLatitude() != current.getLatitude() || previous.getLongitude() != current.getLongitude()) {
                    pendingLength += GeoPoint.distance(new GeoPoint(previous.getLatitude(), previous.getLongitude()),
                            new GeoPoint(current.getLatitude(), current.getLongitude()));
                    // Segments fade with longer time gaps between consecutive points
                    int alpha = Math.max(60, 150 - (int) ((current.getTime() - previous.getTime()) / (30 * 60 * 1000) * 30));
                    // The alpha above counts whole 30-minute steps by integer division. A gap
                    // under 30 minutes gives 150, a 45-minute gap gives one step and 120, and a
                    // 90-minute gap gives three steps and the floor of 60. The first moving
                    // segment styles the initial polyline; later segments start a new polyline
                    // only when the alpha changes.
                    if (previousAlpha == null) {
                        styleLine(polylineOption, state, alpha);
                    } else if (previousAlpha != alpha) {
                        // The new piece begins at the previous point, so consecutive pieces join
                        // without a gap.
                        polylineOption = new PolylineOptions();
                        polylineOption.add(new LatLng(previous.getLatitude(), previous.getLongitude()));
                        polylineOptions.add(polylineOption);
                        styleLine(polylineOption, state, alpha);
                    }
                    previousAlpha = alpha;
                    LatLng latLng = new LatLng(current.getLatitude(), current.getLongitude());
                    polylineOption.add(latLng);
                    builder.include(latLng);
                }
                previous = current;
            }
            // A range with one point, or only repeats of it, never computes an alpha, so its
            // single polyline gets the full 150.
            if (previousAlpha == null) {
                styleLine(polylineOption, state, 150);
            }
            if (builder != null) {
                pendingBounds = builder.build();
            } else {
                pendingBounds = null;
            }
        }
    }

    @Override
    public void render(GoogleMap map) {
        // Acts when hidden, to clear everything, or when options are pending. A visible renderer
        // with nothing pending keeps its current lines, so a second render after one applyStyle
        // changes nothing.
        if (!visible || !polylineOptions.isEmpty()) {
            for (Polyline line : polylines) {
                line.remove();
            }
            polylines.clear();
            if (startMarker != null) {
                startMarker.remove();
                startMarker = null;
            }
            if (stopMarker != null) {
                stopMarker.remove();
                stopMarker = null;
            }
            // When hidden, map objects are removed and the length is cleared, but the bounds keep
            // their last value.
            if (!visible) {
                length = null;
            } else {
                for (PolylineOptions option : polylineOptions) {
                    polylines.add(map.addPolyline(option));
                }
                polylineOptions.clear();
                // Pending values are consumed here and replace the drawn ones in a single step.
                length = pendingLength;
                pendingLength = null;
                if (startOptions != null) {
                    startMarker = map.addMarker(startOptions);
                    startOptions = null;
                }
                if (stopOptions != null) {
                    stopMarker = map.addMarker(stopOptions);
                    stopOptions = null;
                }
                bounds = pendingBounds;
                pendingBounds = null;
            }
        }
    }

    @Override
    public void setVisible(boolean visible) {
        // Only stores the flag, and the map changes at the next render. After a hidden render, no
        // polylines remain, so the next visible applyStyle always rebuilds.
        this.visible = visible;
    }

    @Override
    public LatLngBounds getBounds() {
        return bounds;
    }

    @Override
    public Double getLength() {
        return length;
    }
}
