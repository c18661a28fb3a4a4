package app.filters;

import java.util.Date;
import java.util.TimeZone;

import cursor.MediaCursor;

/**
 * Matches photos and videos taken in the given span of milliseconds up to now, their time read
 * in the zone. Needs the description_type and description columns.
 */
public class RecentFilter implements ObjectFilter {
    private final long span;
    private final long now;
    private final TimeZone timeZone;

    public RecentFilter(Long span, long now, TimeZone timeZone) {
        this.span = span;
        this.now = now;
        this.timeZone = timeZone;
    }

    @Override
    public boolean matches(MediaCursor row) {
        Date time = row.getTime(timeZone);
        return time != null && time.getTime() >= now - span && time.getTime() <= now;
    }
}
