package app.geo;

import geo.GeoPoint;

/**
 * A map key for a position that ignores differences below a millionth of a degree (about 0.1 m),
 * so positions read back from a backup match the stored ones.
 */
public class CoordinateKey {
    private final long latitude;
    private final long longitude;

    public CoordinateKey(GeoPoint point) {
        this.latitude = Math.round(point.getLatitude() * 1e6);
        this.longitude = Math.round(point.getLongitude() * 1e6);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CoordinateKey))
            return false;
        CoordinateKey other = (CoordinateKey) o;
        return latitude == other.latitude && longitude == other.longitude;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(latitude) * 31 + Long.hashCode(longitude);
    }
}
