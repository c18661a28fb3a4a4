package app.geo;

import geo.GeoPoint;

/**
 * A measured position of an object: the coordinates, and where known the accuracy in meters and
 * the time of the fix (the accuracy and position_time columns).
 */
public class MeasuredPosition {
    private final GeoPoint coordinates;
    private final Float accuracy;
    private final Long time;

    public MeasuredPosition(GeoPoint coordinates) {
        this(coordinates, null, null);
    }

    public MeasuredPosition(GeoPoint coordinates, Float accuracy, Long time) {
        this.coordinates = coordinates;
        this.accuracy = accuracy;
        this.time = time;
    }

    public GeoPoint getCoordinates() {
        return coordinates;
    }

    public Float getAccuracy() {
        return accuracy;
    }

    public Long getTime() {
        return time;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MeasuredPosition))
            return false;
        MeasuredPosition other = (MeasuredPosition) o;
        return coordinates.equals(other.coordinates)
                && (accuracy == null ? other.accuracy == null : accuracy.equals(other.accuracy))
                && (time == null ? other.time == null : time.equals(other.time));
    }

    @Override
    public int hashCode() {
        return coordinates.hashCode();
    }
}
