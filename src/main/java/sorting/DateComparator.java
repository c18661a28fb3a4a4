package sorting;

import java.util.Date;
import java.util.TimeZone;

import cursor.MediaCursor;

/**
 * Orders rows by the time of the photo or video in the given zone, oldest first when ascending.
 */
public class DateComparator extends RowComparator<Date> {
    private final TimeZone timeZone;

    public DateComparator(boolean ascending, TimeZone timeZone) {
        super(ascending);
        this.timeZone = timeZone;
    }

    @Override
    protected Date keyOf(MediaCursor row) {
        return row.getTime(timeZone);
    }
}
