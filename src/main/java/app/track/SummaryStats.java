/*
 * Immutable TrackSegment that holds values computed elsewhere: start and end times, category,
 * distance, top speed, altitude range and bounds. Duration and average speed are derived on each
 * call from the stored times and distance.
 */
package app.track;

import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Implements TrackSegment with precomputed summary values
 */
public class SummaryStats implements TrackSegment
{
    public SummaryStats(long firstPointTime, long lastPointTime, int category, double distance, double maxSpeed, Double altitudeRange, LatLngBounds bounds)
    {
        this.startTime = firstPointTime;
        this.endTime = lastPointTime;
        this.category = category;
        this.distance = distance;
        this.maxSpeed = maxSpeed;
        // The altitude range may be null when unknown; getElevation returns it unchanged.
        this.altitude = altitudeRange;
        this.bounds = bounds;
    }

    @Override
    public long getLastPointTime()
    {
        return this.endTime;
    }

    @Override
    public long getFirstPointTime()
    {
        return this.startTime;
    }

    @Override
    public double getDistanceMeters()
    {
        return this.distance;
    }

    @Override
    public Double getElevation()
    {
        return this.altitude;
    }

    @Override
    public long getDuration()
    {
        // Keeps the unit of the times passed in; the average-speed formula treats them as
        // milliseconds.
        return this.endTime - this.startTime;
    }

    @Override
    public double getMaxSpeed()
    {
        return this.maxSpeed; // use the value provided
    }

    @Override
    public double getAverageSpeed()
    {
        // A zero duration would divide by zero, so 0 km/h is returned instead.
        if (this.getDuration() == 0)
        {
            return 0;
        }

        // Converts meters per millisecond to km/h: divide by 1000 for km, then multiply by
        // 3,600,000 ms per hour. Example: 5000 m over 1,800,000 ms gives 10 km/h.
        return this.distance / this.getDuration() / 1000 * (1000 * 3600); // km/h
    }

    public LatLngBounds getBounds()
    {
        return this.bounds;
    }

    public int getCategory()
    {
        return this.category;
    }

    private final long startTime;
    private final long endTime;
    private final int category;
    private final double distance;
    private final double maxSpeed;
    private final Double altitude;
    private final LatLngBounds bounds;
}
