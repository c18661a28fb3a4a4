/*
 * Draws several track time ranges at once, each as fade-styled polylines with its own start and
 * stop marker, and totals their length and common bounds. buildTracks reads every range from the
 * DistanceStore and fills pending options, length and bounds without touching the map. showTracks
 * then removes everything drawn before and adds the pending objects. Colours and widths come from
 * TrackPolylines.styleLine, so a given state looks the same in both classes.
 */
package app.dranovio.settings;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import app.track.DistanceStore;
import app.track.TrackPoint;

import eu.brisario.photomap.pro.R;

import geo.GeoPoint;
import app.time.TimeRange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TrackSet {

    private final DistanceStore host;
    /**
     * The start and stop descriptors are created once per class load and shared by every marker.
     */
    private static final BitmapDescriptor startIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker_start);
    private static final BitmapDescriptor stopIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker_stop);
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<PolylineOptions> polylineOptions = new ArrayList<>();
    private Double length = null;
    private Double pendingLength = null;
    private final List<Marker> startMarkers = new ArrayList<>();
    private final List<Marker> stopMarkers = new ArrayList<>();
    private final List<MarkerOptions> startOptions = new ArrayList<>();
    private final List<MarkerOptions> stopOptions = new ArrayList<>();
    private LatLngBounds bounds = null;
    private LatLngBounds pendingBounds = null;

    public TrackSet(DistanceStore host) {
        this.host = host;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public Double getLength() {
        return length;
    }

    /**
     * Clears earlier pending options first, so only the latest build reaches the map. A null list
     * gives zero length and null bounds.
     */
    public void buildTracks(int trackState, List<TimeRange> tracks) {
        startOptions.clear();
        stopOptions.clear();
        polylineOptions.clear();
        pendingLength = 0D;
        LatLngBounds.Builder builder = null;
        if (tracks != null) {
            for (TimeRange track: tracks) {
                List<TrackPoint> points1;
                try {
                    points1 = host.readRange(track.getStart(), track.getEnd());
                } catch (IOException ex) {
                    // A range that cannot be read is skipped: the other ranges still draw, and no
                    // error reaches the caller.
                    continue;
                }
                // An empty range adds no marker and no line.
                if (!points1.isEmpty()) {
                    if (builder == null) {
                        builder = new LatLngBounds.Builder();
                    }
                    startOptions.add(new MarkerOptions()
                            .position(new LatLng(points1.get(0).getLatitude(), points1.get(0).getLongitude()))
                            .icon(startIcon));
                    stopOptions.add(new MarkerOptions()
                            .position(new LatLng(points1.get(points1.size() - 1).getLatitude(), points1.get(points1.size() - 1).getLongitude()))
                            .icon(stopIcon));
                    // Each range starts its own polyline, so separate tracks are never joined by a
                    // line.
                    PolylineOptions polylineOption = new PolylineOptions();
                    polylineOptions.add(polylineOption);
                    TrackPoint previous = null;
                    Integer previousAlpha = null;
                    for (TrackPoint current : points1) {
                        if (previous == null) {
                            LatLng latLng = new LatLng(current.getLatitude(), current.getLongitude());
                            polylineOption.add(latLng);
                            builder.include(latLng);
                        } else if (previous.getLatitude() != current.getLatitude() || previous.getLongitude() != current.getLongitude()) {
                            // The length accumulates across all ranges into one total.
                            pendingLength += GeoPoint.distance(new GeoPoint(previous.getLatitude(), previous.getLongitude()),
                                    new GeoPoint(current.getLatitude(), current.getLongitude()));
                            // Segments fade with longer time gaps between consecutive points
                            int alpha = Math.max(60, 150 - (int) ((current.getTime() - previous.getTime()) / (30 * 60 * 1000) * 30));
                            // The alpha uses the same formula as TrackPolylines: a gap under 30
                            // minutes gives 150, a 45-minute gap gives 120, and three or more
                            // 30-minute steps give the floor of 60. The polyline is split only
                            // when the alpha changes.
                            if (previousAlpha == null) {
                                TrackPolylines.styleLine(polylineOption, trackState, alpha);
                            } else if (previousAlpha != alpha) {
                                // The new piece starts at the previous point so the range stays
                                // visually continuous.
                                polylineOption = new PolylineOptions();
                                polylineOption.add(new LatLng(previous.getLatitude(), previous.getLongitude()));
                                polylineOptions.add(polylineOption);
                                TrackPolylines.styleLine(polylineOption, trackState, alpha);
                            }
                            previousAlpha = alpha;
                            LatLng latLng = new LatLng(current.getLatitude(), current.getLongitude());
                            polylineOption.add(latLng);
                            builder.include(latLng);
                        }
                        previous = current;
                    }
                    // A range that never moves never computes an alpha, so it is drawn at the full
                    // 150.
                    if (previousAlpha == null) {
                        TrackPolylines.styleLine(polylineOption, trackState, 150);
                    }
                }
            }
        }
        // The bounds span the points of every readable range together.
        if (builder != null) {
            pendingBounds = builder.build();
        } else {
            pendingBounds = null;
        }
    }

    /**
     * Removes every line and marker from the last show, adds the pending ones, then consumes the
     * pending state. Calling it again without a build clears the map and sets the length and
     * bounds to null.
     */
    public void showTracks(GoogleMap map) {
        for (Polyline line : polylines) {
            line.remove();
        }
        polylines.clear();
        for (Marker marker : startMarkers) {
            marker.remove();
        }
        startMarkers.clear();
        for (Marker marker : stopMarkers) {
            marker.remove();
        }
        stopMarkers.clear();
        for (PolylineOptions option : polylineOptions) {
            polylines.add(map.addPolyline(option));
        }
        polylineOptions.clear();
        length = pendingLength;
        pendingLength = null;
        for (MarkerOptions options : startOptions) {
            startMarkers.add(map.addMarker(options));
        }
        startOptions.clear();
        for (MarkerOptions options : stopOptions) {
            stopMarkers.add(map.addMarker(options));
        }
        stopOptions.clear();
        bounds = pendingBounds;
        pendingBounds = null;
    }
}
