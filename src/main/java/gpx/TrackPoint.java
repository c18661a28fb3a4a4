/*
 * Carries one parsed trkpt: latitude and longitude from its attributes, a time the parser never
 * leaves null, and an elevation and speed that are null when missing.
 */
package gpx;

import java.util.Date;

/**
 * Represents a track point from a GPX file.
 */
public class TrackPoint {
    final Number elevation;
    final Number latitude;
    final Number longitude;
    final Number speed;
    final Date time;

    /**
     * The arguments come in the order latitude, longitude, time, elevation, speed, which differs
     * from the field order.
     */
    public TrackPoint(
            final Number latitude, final Number longitude, final Date time,
            final Number elevation, final Number speed) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
        this.elevation = elevation;
        this.speed = speed;
    }

    public Number getElevation() {
        return elevation;
    }

    public Number getLatitude() {
        return latitude;
    }

    public Number getLongitude() {
        return longitude;
    }

    public Number getSpeed() {
        return speed;
    }

    public Date getTime() {
        return time;
    }
}
