/*
 * Accumulates a group of points as running coordinate sums and a time span, and gives their mean
 * position as its center. It starts from two points; addPoint adds more, clears the cached center
 * so getCenter recomputes it lazily, and moves the end time only forward.
 */
package app.track;

import geo.GeoPoint;

public class TrackSegment2 {

    private GeoPoint cachedCenter;
    private long startTime;
    private long endTime;

    double sumLatitude;
    double sumLongitude;
    int pointCount;

    TrackSegment2(double latitude1, double longitude1, double latitude2, double longitude2,
                  long startTime, long endTime) {
        sumLatitude = latitude1 + latitude2;
        sumLongitude = longitude1 + longitude2;
        pointCount = 2;
        cachedCenter = null;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * startTime never changes, and an earlier time leaves endTime as it is: adding time 500 to a
     * span of 1000 to 2000 keeps 1000 to 2000.
     */
    void addPoint(double latitude, double longitude, long time) {
        sumLatitude += latitude;
        sumLongitude += longitude;
        pointCount++;
        cachedCenter = null;
        if (time > endTime) {
            endTime = time;
        }
    }

    public GeoPoint getCenter() {
        if (cachedCenter == null) {
            // GeoPoint takes latitude first. pointCount starts at 2, so it is never zero;
            // latitudes 10 and 20 give a center latitude of 15.
            cachedCenter = new GeoPoint(sumLatitude / pointCount, sumLongitude / pointCount);
        }
        return cachedCenter;
    }

    public long getDuration() {
        return endTime - startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

}
