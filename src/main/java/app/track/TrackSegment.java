/*
 * Describes a timeline entry: time bounds, elevation, distance, duration and speeds.
 */
package app.track;

public interface TrackSegment {
    long getLastPointTime();
    long getFirstPointTime();
    Double getElevation();
    double getDistanceMeters();
    long getDuration();
    double getMaxSpeed();
    double getAverageSpeed();
}
