package app.filters;

import java.util.Date;
import java.util.TimeZone;

import cursor.MediaCursor;

/**
 * Matches photos and videos whose time, read in the zone, lies in [start, end): the start is
 * included, the end is not. Needs the description_type and description columns.
 */
public class MarkerOverlay implements ObjectFilter {
    private final long start;
    private final long end;
    private final TimeZone timeZone;

    public MarkerOverlay(long start, long end, TimeZone timeZone) {
        this.start = start;
        this.end = end;
        this.timeZone = timeZone;
    }

    @Override
    public boolean matches(MediaCursor row) {
        Date time = row.getTime(timeZone);
        return time != null && time.getTime() >= start && time.getTime() < end;
    }
}
