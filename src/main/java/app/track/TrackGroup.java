/*
 * Collects track segments and keeps a running center as the point-weighted mean of their latitudes
 * and longitudes. The first segment's own center seeds it. Each added segment adds its coordinate
 * sums and point count, and the center is then recomputed.
 */
package app.track;

import geo.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a number of connected tracks
 */
public class TrackGroup
{
    TrackGroup(TrackSegment2 trackSegment)
    {
        this.tracks = new ArrayList<>();
        this.tracks.add(trackSegment);
        this.sumLat = trackSegment.sumLatitude;
        this.sumLon = trackSegment.sumLongitude;
        this.count = trackSegment.pointCount;
        this.center = trackSegment.getCenter();
    }

    void addTrack(TrackSegment2 otherTrack)
    {
        this.tracks.add(otherTrack);

        this.sumLat += otherTrack.sumLatitude;
        this.sumLon += otherTrack.sumLongitude;
        this.count += otherTrack.pointCount;
        // Weighted by point count. Example: 10 points summing to 500° latitude plus a segment of
        // 30 points summing to 1230° gives 1730 / 40 = 43.25°. A total count of 0 makes this
        // division give NaN or infinity.
        this.center = new GeoPoint(this.sumLat / this.count, this.sumLon / this.count);
    }

    public List<TrackSegment2> getTracks()
    {
        return this.tracks;
    }

    public GeoPoint getCenter()
    {
        return this.center;
    }

    /**
     * Sums the durations of the segments, so gaps between segments are not counted.
     */
    public long getDuration()
    {
        long duration = 0;
        for (TrackSegment2 segment : this.tracks)
        {
            duration += segment.getDuration();
        }
        return duration;
    }

    private final List<TrackSegment2> tracks;
    private double sumLat = 0.0;
    private double sumLon = 0.0;
    private int count = 0;
    private GeoPoint center;
}
