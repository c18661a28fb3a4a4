/*
 * Converts between latitude and longitude and pixel coordinates on a square world map whose side
 * doubles with each zoom level. project and unproject compute the same size, so at one zoom each
 * undoes the other.
 */
package projection;

import geo.GeoPoint;
import geometry.ProjectedPoint;

/**
 * Web Mercator projection of a world map that is worldWidth pixels wide at zoom 0.
 */
public class MapProjection {

    private final double worldWidth;

    public MapProjection(double worldWidth) {
        this.worldWidth = worldWidth;
    }

    public ProjectedPoint project(double latitude, double longitude, int zoom) {
        // With worldWidth 256 at zoom 0, latitude 0 and longitude 0 give x = 128 and y = 128, the
        // map's centre; y grows without bound toward the poles.
        double size = worldWidth * Math.pow(2, zoom);
        double sin = Math.sin(Math.toRadians(latitude));
        double x = (longitude + 180) / 360 * size;
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
        return new ProjectedPoint(x, y);
    }

    public GeoPoint unproject(double x, double y, int zoom) {
        double size = worldWidth * Math.pow(2, zoom);
        double longitude = x / size * 360 - 180;
        double n = Math.PI * (1 - 2 * y / size);
        double latitude = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new GeoPoint(latitude, longitude);
    }
}
