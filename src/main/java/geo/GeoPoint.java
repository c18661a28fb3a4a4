package geo;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

/**
 * A geographic position in degrees (WGS 84).
 */
public class GeoPoint implements Serializable {

    private final double latitude;
    private final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Reads the two doubles written by write, latitude first.
     */
    public GeoPoint(DataInput in) throws IOException {
        this(in.readDouble(), in.readDouble());
    }

    public void write(DataOutput out) throws IOException {
        out.writeDouble(latitude);
        out.writeDouble(longitude);
    }

    /** The mean Earth radius in meters (IUGG). */
    private static final double EARTH_RADIUS = 6371008.8;
    private static final double METERS_PER_MILE = 1609.344;

    /**
     * The great-circle distance in meters (haversine formula on a sphere).
     */
    public static double distance(GeoPoint a, GeoPoint b) {
        double lat1 = Math.toRadians(a.latitude);
        double lat2 = Math.toRadians(b.latitude);
        double sinLat = Math.sin((lat2 - lat1) / 2);
        double sinLon = Math.sin(Math.toRadians(b.longitude - a.longitude) / 2);
        double h = sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * sinLon * sinLon;
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Other callers name distance so; the result is in meters. */
    public static double distanceMeters(GeoPoint a, GeoPoint b) {
        return distance(a, b);
    }

    public static double distanceMetric(GeoPoint a, GeoPoint b) {
        return distance(a, b);
    }

    public static double metricDistance(GeoPoint a, GeoPoint b) {
        return distance(a, b);
    }

    /**
     * The great-circle distance in statute miles.
     */
    public static double distanceMiles(GeoPoint a, GeoPoint b) {
        return distance(a, b) / METERS_PER_MILE;
    }

    /** Other callers name distanceMiles so; the result is in miles. */
    public static double distanceImperial(GeoPoint a, GeoPoint b) {
        return distanceMiles(a, b);
    }

    public static double imperialDistance(GeoPoint a, GeoPoint b) {
        return distanceMiles(a, b);
    }

    /**
     * The north-south part of the distance in meters, from the latitude difference alone. It is
     * never more than the full distance, so it serves as a cheap first test.
     */
    public static double latitudeSpanMeters(GeoPoint a, GeoPoint b) {
        return Math.toRadians(Math.abs(a.latitude - b.latitude)) * EARTH_RADIUS;
    }

    /**
     * The east-west part of the distance in meters, measured along the parallel nearer the pole
     * (where degrees of longitude are shortest), so it is never more than the full distance. The
     * difference is taken the short way round the antimeridian.
     */
    public static double longitudeSpanMeters(GeoPoint a, GeoPoint b) {
        double delta = Math.abs(a.longitude - b.longitude) % 360;
        if (delta > 180)
            delta = 360 - delta;
        double latitude = Math.max(Math.abs(a.latitude), Math.abs(b.latitude));
        return Math.toRadians(delta) * EARTH_RADIUS * Math.cos(Math.toRadians(Math.min(90, latitude)));
    }

    /** The store names the two spans so. */
    public static double latitudeDistance(GeoPoint a, GeoPoint b) {
        return latitudeSpanMeters(a, b);
    }

    public static double longitudeDistance(GeoPoint a, GeoPoint b) {
        return longitudeSpanMeters(a, b);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GeoPoint))
            return false;
        GeoPoint other = (GeoPoint) o;
        return latitude == other.latitude && longitude == other.longitude;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(latitude) * 31 + Double.hashCode(longitude);
    }

    @Override
    public String toString() {
        return latitude + "," + longitude;
    }
}
