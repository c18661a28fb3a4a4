/*
 * One parsed track point, and any of its values may be null. The time is null when no matching
 * when exists, and the numbers are null when the coord is empty or has no altitude.
 */
package kml;

import java.util.Date;

public class TrackPoint {
    final Date time;
    final Number altitude;
    final Number latitude;
    final Number longitude;

    /**
     * Arguments come latitude first, while KML coord text lists longitude first; readCoord swaps
     * them accordingly.
     */
    public TrackPoint(Number latitude, Number longitude, Date time, Number altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
        this.altitude = altitude;
    }

    public Number getAltitude() {
        return altitude;
    }

    public Number getLatitude() {
        return latitude;
    }

    public Number getLongitude() {
        return longitude;
    }

    public Date getTime() {
        return time;
    }
}
