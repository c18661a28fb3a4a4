/*
 * Accumulates statistics over pairs of track points: total distance, total time, top speed in
 * km/h, altitude extremes and geographic bounds. The constructor seeds it with one pair, and
 * addPoints or addSegment add more. Each pair adds its own distance and time, so the pairs should
 * be contiguous and in time order. getCategory turns the totals into a speed class from 1 to 5.
 */
package app.track;

import geo.GeoPoint;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;

/**
 * A summary of track statistics
 */
public class TrackStats
{
    /**
     * Needs two points, so the object always covers at least one segment and the bounds builder
     * already holds points when build() is called.
     */
    public TrackStats(TrackPoint previous, TrackPoint point)
    {
        this.boundsBuilder = new LatLngBounds.Builder();
        this.addSegment(previous, point);
    }

    /**
     * Add points to the stats. Note, that the points must be in ascending time order for correct results.
     * @param points the points to add
     */
    public void addPoints(List<TrackPoint> points)
    {
        // Pairs each point with the one before it; an empty or single-point list adds nothing, and
        // the first listed point is not joined to points added earlier.
        TrackPoint previous = null;
        for (TrackPoint point : points)
        {
            if (previous != null)
            {
                this.addSegment(previous, point);
            }
            previous = point;
        }
    }

    public void addSegment(TrackPoint previous, TrackPoint point)
    {
        // The speed formulas below treat this distance as meters and the time difference as
        // milliseconds.
        double distance = GeoPoint.distance(
                new GeoPoint(previous.getLatitude(), previous.getLongitude()),
                new GeoPoint(point.getLatitude(), point.getLongitude()));

        // A zero or negative time difference still goes into the total but gives no speed sample.
        long duration = point.getTime() - previous.getTime();

        this.distance += distance;
        this.duration += duration;
        if (duration > 0)
        {
            // Example: 100 m in 10,000 ms gives 100 / 10000 × 3,600,000 / 1000 = 36 km/h.
            this.maxSpeed = Math.max(this.maxSpeed, (distance / duration * (1000 * 3600)) / 1000); // km/h
        }

        if (previous.getSpeed() != null)
        {
            // The recorded point speeds are treated as m/s, so 10 m/s becomes 36 km/h. A point
            // shared by two pairs is checked twice, which max() makes harmless.
            this.maxSpeed = Math.max(this.maxSpeed, previous.getSpeed() * 3600 / 1000); // km/h
        }

        if (point.getSpeed() != null)
        {
            this.maxSpeed = Math.max(this.maxSpeed, point.getSpeed() * 3600 / 1000); // km/h
        }

        // Both endpoints update the minimum and maximum; null altitudes are skipped, so the range
        // stays null until some point has an altitude.
        Double altitude = previous.getAltitude();
        if (altitude != null)
        {
            if (this.minAltitude == null || this.minAltitude > altitude)
            {
                this.minAltitude = altitude;
            }
            if (this.maxAltitude == null || this.maxAltitude < altitude)
            {
                this.maxAltitude = altitude;
            }
        }

        altitude = point.getAltitude();
        if (altitude != null)
        {
            if (this.minAltitude == null || this.minAltitude > altitude)
            {
                this.minAltitude = altitude;
            }
            if (this.maxAltitude == null || this.maxAltitude < altitude)
            {
                this.maxAltitude = altitude;
            }
        }

        // Both ends are included; repeated points leave the bounds unchanged.
        this.boundsBuilder.include(new LatLng(previous.getLatitude(), previous.getLongitude()));
        this.boundsBuilder.include(new LatLng(point.getLatitude(), point.getLongitude()));
    }

    /**
     * Get a track category based on max speed and distance. Both values are increased by 1.3 before
     * they are compared with the limits.
     * @return the category value from 1 to 5
     */
    public int getCategory()
    {
        // Both totals are scaled by 1.3 before comparison. Example: a top speed of 30 km/h becomes
        // 39, which falls in the 25–50 band and gives 4.
        double resultDistance = this.distance * 1.3;
        double resultSpeed = this.maxSpeed * 1.3;

        // Speed in km/h
        int value = 3;
        // Bands on the scaled speed: above 320 gives 2, above 50 gives 3, above 25 gives 4, above
        // 8.4 gives 5, otherwise 1. The initial 3 is always overwritten.
        if (resultSpeed >  320.0)
        {
            value = 2;
        } else if (resultSpeed >  50.0)
        {
            value = 3;
        }
        else if (resultSpeed >  25.0)
        {
            value = 4;
        }
        else if (resultSpeed > 8.4)
        {
            value = 5;
        }
        else
        {
            value = 1;
        }

        // adjust category with distance
        if (value == 5 && resultDistance > 45000)
        {
            value = 4;
        }
        // The two distance checks run in order, so a 5 whose scaled distance is over 50000 drops
        // to 4 and then to 3. Example: 40,000 m scales to 52,000 and ends at 3.
        if (value == 4 && resultDistance > 50000)
        {
            value = 3;
        }

        // With zero total time no average is computed and the category stands.
        if (this.duration > 0)
        {
            // The average uses the scaled distance; a 5 whose scaled average is 8.4 km/h or less
            // becomes 4.
            double avgSpeed = resultDistance / this.duration / 1000 * (1000 * 3600); // km/h

            // adjust to speed average only, if maxSpeed is slow
            if (value == 5)
            {
                if (avgSpeed <= 8.4)
                {
                    value = 4;
                }
            }
        }

        return value;
    }

    public LatLngBounds getBounds()
    {
        if (this.boundsBuilder == null)
        {
            return null;
        }

        return this.boundsBuilder.build();
    }

    /**
     * Null unless some altitude was seen; a single altitude gives a range of 0.
     */
    public Double getAltitudeRange()
    {
        if (this.minAltitude != null && this.maxAltitude != null)
        {
            return this.maxAltitude - this.minAltitude;
        }
        return null;
    }

    public double getDistance()
    {
        return this.distance;
    }

    public double getMaxSpeed()
    {
        return this.maxSpeed;
    }

    private double distance = 0;
    private long duration = 0;
    private double maxSpeed = 0;
    private Double minAltitude = null;
    private Double maxAltitude = null;
    /**
     * Always replaced in the constructor before any segment is added.
     */
    private LatLngBounds.Builder boundsBuilder = null;
}
