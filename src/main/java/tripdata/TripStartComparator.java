package tripdata;

import java.util.Comparator;

import app.time.TimeRange;
import eu.brisario.photomap.trips.Trip;

/**
 * Orders trips by start, earliest first; trips with the same start by end.
 */
public class TripStartComparator implements Comparator<Trip> {

    @Override
    public int compare(Trip a, Trip b) {
        TimeRange rangeA = a.getDateRange();
        TimeRange rangeB = b.getDateRange();
        int result = Long.compare(rangeA.getStart(), rangeB.getStart());
        return result != 0 ? result : Long.compare(rangeA.getEnd(), rangeB.getEnd());
    }
}
