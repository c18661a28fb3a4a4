/*
 * Callback that DayListAdapter casts its activity to, passing it a day's time range.
 */
package diary;

import app.time.TimeRange;

public interface TripSelectListener {
    void onTripSelected(TimeRange timeRange);
}
