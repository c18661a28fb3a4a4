// Stand-in for Google Maps (play-services-maps) CameraUpdateFactory, written for this project's
// build and Robolectric runs; Google Play services cannot run here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Makes camera moves: to a point, a point and zoom, a full position, or to fit bounds. */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(map -> {
            CameraPosition c = map.getCameraPosition();
            return new CameraPosition(latLng, c.zoom, c.tilt, c.bearing);
        });
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(map -> {
            CameraPosition c = map.getCameraPosition();
            return new CameraPosition(latLng, zoom, c.tilt, c.bearing);
        });
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(map -> cameraPosition);
    }

    /** Fits the bounds into the map view less the map padding, with padding pixels on each side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(map -> {
            int[] size = map.viewSize();
            int[] pad = map.getPaddingArray();
            return fit(bounds, size[0] - pad[0] - pad[2] - 2 * padding,
                    size[1] - pad[1] - pad[3] - 2 * padding, map);
        });
    }

    /** Fits the bounds into an area of width x height pixels, with padding pixels on each side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(map -> fit(bounds, width - 2 * padding, height - 2 * padding, map));
    }

    /**
     * The camera that shows the bounds as large as fits in width x height pixels: its target is
     * the middle of the bounds in Web-Mercator space, bearing and tilt are 0.
     */
    static CameraPosition fit(LatLngBounds bounds, int width, int height, GoogleMap map) {
        double x0 = Projection.mercatorX(bounds.southwest.longitude);
        double x1 = Projection.mercatorX(bounds.northeast.longitude);
        if (x1 < x0) {
            x1 += 1.0; // crosses the 180th meridian
        }
        double y0 = Projection.mercatorY(bounds.northeast.latitude);
        double y1 = Projection.mercatorY(bounds.southwest.latitude);
        LatLng target = new LatLng(Projection.latitudeOf((y0 + y1) / 2.0),
                Projection.longitudeOf((x0 + x1) / 2.0));
        double base = Projection.TILE_SIZE * map.density();
        double zoom = Double.POSITIVE_INFINITY;
        if (x1 > x0) {
            zoom = Math.min(zoom, log2(Math.max(1, width) / ((x1 - x0) * base)));
        }
        if (y1 > y0) {
            zoom = Math.min(zoom, log2(Math.max(1, height) / ((y1 - y0) * base)));
        }
        // GoogleMap.moveCamera clamps the zoom to the map's limits.
        return new CameraPosition(target, (float) Math.min(GoogleMap.MAX_ZOOM, zoom), 0f, 0f);
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2.0);
    }
}
