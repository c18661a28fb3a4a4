// Stand-in for Google Maps (play-services-maps) Projection, written for this project's build and
// Robolectric runs; Google Play services cannot run here.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Converts between LatLng and view pixels with Web-Mercator math, for one camera position and view
 * size (a fixed snapshot, safe to use on any thread). At zoom z the world is 256 dp x 2^z wide;
 * the camera target sits in the middle of the view less its padding; the bearing turns the map
 * around that point. Tilt is not drawn.
 */
public final class Projection {
    static final double TILE_SIZE = 256.0;
    static final double MAX_LATITUDE = 85.05112878;

    private final LatLng target;
    private final double worldSize;
    private final double centerX;
    private final double centerY;
    private final double cos;
    private final double sin;
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    Projection(LatLng target, float zoom, float bearing, int width, int height, int[] padding,
            float density) {
        this.target = target;
        this.worldSize = TILE_SIZE * density * Math.pow(2.0, zoom);
        this.left = padding[0];
        this.top = padding[1];
        this.right = width - padding[2];
        this.bottom = height - padding[3];
        this.centerX = (left + right) / 2.0;
        this.centerY = (top + bottom) / 2.0;
        double rad = Math.toRadians(bearing);
        this.cos = Math.cos(rad);
        this.sin = Math.sin(rad);
    }

    /** Longitude as a fraction of the world's width, 0 at -180. */
    static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude as a fraction of the world's height, 0 at the north edge. */
    static double mercatorY(double latitude) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
        double s = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static double longitudeOf(double x) {
        return x * 360.0 - 180.0;
    }

    static double latitudeOf(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
    }

    double worldSize() {
        return worldSize;
    }

    double centerX() {
        return centerX;
    }

    double centerY() {
        return centerY;
    }

    /** The pixel of a point, using the copy of the world nearest to the camera target. */
    public Point toScreenLocation(LatLng location) {
        double dx = mercatorX(location.longitude) - mercatorX(target.longitude);
        dx -= Math.floor(dx + 0.5); // into [-0.5, 0.5)
        dx *= worldSize;
        double dy = (mercatorY(location.latitude) - mercatorY(target.latitude)) * worldSize;
        // The bearing is the compass direction at the top of the view, so the map turns by -bearing.
        double sx = dx * cos + dy * sin;
        double sy = -dx * sin + dy * cos;
        return new Point((int) Math.round(centerX + sx), (int) Math.round(centerY + sy));
    }

    public LatLng fromScreenLocation(Point point) {
        double sx = point.x - centerX;
        double sy = point.y - centerY;
        double dx = sx * cos - sy * sin;
        double dy = sx * sin + sy * cos;
        double x = mercatorX(target.longitude) + dx / worldSize;
        double y = mercatorY(target.latitude) + dy / worldSize;
        y = Math.max(0.0, Math.min(1.0, y));
        return new LatLng(latitudeOf(y), longitudeOf(x - Math.floor(x)));
    }

    /** The corners of the view less its padding, and the bounds around them. */
    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreenLocation(new Point(left, bottom));
        LatLng nearRight = fromScreenLocation(new Point(right, bottom));
        LatLng farLeft = fromScreenLocation(new Point(left, top));
        LatLng farRight = fromScreenLocation(new Point(right, top));
        LatLngBounds bounds;
        if (sin == 0 && cos > 0) {
            double west;
            double east;
            if (right - left >= worldSize) {
                west = -180.0;
                east = 180.0 - 1e-9;
            } else {
                west = nearLeft.longitude;
                east = nearRight.longitude;
            }
            bounds = new LatLngBounds(new LatLng(nearLeft.latitude, west),
                    new LatLng(farLeft.latitude, east));
        } else {
            bounds = new LatLngBounds.Builder().include(nearLeft).include(nearRight)
                    .include(farLeft).include(farRight).build();
        }
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}
