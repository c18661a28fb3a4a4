/*
 * Turns a list of media items into map pins in two phases. buildMarkers asks the store for each
 * item's coordinates and keeps the resulting marker options and their bounding box as pending
 * state, without touching any map object. showMarkers then swaps the pins on a GoogleMap for the
 * pending ones and publishes the new bounds. The calls are meant to run in that order: a second
 * showMarkers with no build in between removes every pin and leaves the bounds null.
 */
package app.dranovio.settings;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import app.store2.ObjectStore;

import eu.brisario.photomap.pro.R;

import cursor.MediaCursor;
import geo.GeoPoint;
import media.MediaObject;

import java.util.ArrayList;
import java.util.List;

public class PhotoMarkers {

    private final ObjectStore host;
    /**
     * Created once per class load and reused by every marker, rather than creating a descriptor
     * for each pin.
     */
    private static final BitmapDescriptor locationIcon = BitmapDescriptorFactory.fromResource(R.drawable.location);
    private final List<Marker> markers = new ArrayList<>();
    private final List<MarkerOptions> pendingOptions = new ArrayList<>();
    /**
     * Box around the pins now on the map; null when no pin is shown.
     */
    private LatLngBounds bounds = null;
    private LatLngBounds pendingBounds = null;

    public PhotoMarkers(ObjectStore host) {
        this.host = host;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public void buildMarkers(List<MediaObject> photos) {
        LatLngBounds.Builder builder = null;
        pendingOptions.clear();
        // Null or empty input skips the query, leaving no pending options and null pending bounds.
        if (photos != null && !photos.isEmpty()) {
            MediaCursor cursor = host.queryCoordinatesOf(photos);
            while (cursor.moveToNext()) {
                GeoPoint point = cursor.getGeoPoint();
                // Items without coordinates get no pin and do not widen the bounds.
                if (point == null) {
                    continue;
                }
                LatLng latLng = new LatLng(point.getLatitude(), point.getLongitude());
                // Anchor (0.5, 1.0) places the bottom centre of the icon on the position, so the
                // tip of the pin marks the spot.
                pendingOptions.add(new MarkerOptions().position(latLng).icon(locationIcon).anchor(0.5F, 1.0F));
                // The builder is created only once a point exists, because
                // LatLngBounds.Builder.build throws when nothing was included; that is why a null
                // builder below means null bounds.
                if (builder == null) {
                    builder = new LatLngBounds.Builder();
                }
                builder.include(latLng);
            }
            cursor.close();
        }
        if (builder != null) {
            pendingBounds = builder.build();
        } else {
            pendingBounds = null;
        }
    }

    public void showMarkers(GoogleMap map) {
        for (Marker marker: markers) {
            marker.remove();
        }
        markers.clear();
        for (MarkerOptions option: pendingOptions) {
            markers.add(map.addMarker(option));
        }
        pendingOptions.clear();
        // Pending state is consumed here, so each build is shown at most once.
        bounds = pendingBounds;
        pendingBounds = null;
    }
}
