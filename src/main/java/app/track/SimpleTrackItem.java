/*
 * Represents a single point with a start and end time as a TrackSegment that carries no distance
 * or speed. Elevation is 0 rather than null, so TrackListAdapter shows "0 m" for it instead of a
 * dash, and duration is end time minus start time.
 */
package app.track;

import geo.GeoPoint;

public class SimpleTrackItem implements TrackSegment {

    final long startTime;
    final long endTime;
    final GeoPoint point;

    public SimpleTrackItem(long startTime, long endTime, GeoPoint point) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.point = point;
    }

    @Override
    public long getLastPointTime() {
        return endTime;
    }

    @Override
    public long getFirstPointTime() {
        return startTime;
    }

    @Override
    public Double getElevation() {
        return 0d;
    }

    @Override
    public long getDuration() {
        return endTime - startTime;
    }

    public GeoPoint getPoint() {
        return point;
    }

    @Override
    public double getDistanceMeters() {
        return 0;
    }

    @Override
    public double getAverageSpeed() {
        return 0;
    }

    @Override
    public double getMaxSpeed() {
        return 0;
    }
}
