package sorting;

import cursor.MediaCursor;
import geo.GeoPoint;

/**
 * Orders rows by their distance from an origin, nearest first when ascending. Without an origin
 * no row has a key and the order stays as queried.
 */
public class DistanceComparator extends RowComparator<Double> {
    private final GeoPoint origin;

    public DistanceComparator(GeoPoint origin, boolean ascending) {
        super(ascending);
        this.origin = origin;
    }

    @Override
    protected Double keyOf(MediaCursor row) {
        GeoPoint position = row.getGeoPoint();
        return origin == null || position == null ? null : GeoPoint.distance(origin, position);
    }
}
