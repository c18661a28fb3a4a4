package tripdata;

import app.time.TimeRange;

/**
 * The host of TripAdapter implements this. A trip row's diary button asks it to show the diary
 * from the start of the trip.
 */
public interface TripMapListener {
    void showTimeRange(TimeRange timeRange);
}
