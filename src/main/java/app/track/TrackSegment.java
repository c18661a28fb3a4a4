package app.track;

/**
 * One timeline entry from TrackBuilder.buildTimeline. The adapter matches getFirstPointTime
 * against each row's point time.
 */
public interface TrackSegment {
    long getStartTime();
    long getFirstPointTime();
    double getElevation();
    Double getDistanceMeters();
    long getEndTime();
    double getAverageSpeed();
    double getMaxSpeed();
}
