/*
 * Pairs a time range with the zone it is read in, and gives the pair value equality so that
 * separately built filters for the same period compare and hash as equal.
 */
package app.filter;

import java.io.Serializable;
import java.util.TimeZone;

import app.time.TimeRange;

/**
 * The filter of user period folders (type 20): a time range read in a time zone.
 */
public class PhotoFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final TimeZone timeZone;
    private final TimeRange range;

    public PhotoFilter(TimeZone timeZone, TimeRange range) {
        this.timeZone = timeZone;
        this.range = range;
    }

    public TimeRange getRange() {
        return range;
    }

    /** Other callers name getRange so. */
    public TimeRange getTimeRange() {
        return range;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PhotoFilter))
            return false;
        PhotoFilter other = (PhotoFilter) o;
        // Zones are compared by ID, so two distinct TimeZone instances with the same ID count as
        // the same zone.
        return range.equals(other.range) && timeZone.getID().equals(other.timeZone.getID());
    }

    @Override
    public int hashCode() {
        // Built from the same two parts as equals, the zone by its ID, so equal filters hash
        // alike.
        return range.hashCode() * 31 + timeZone.getID().hashCode();
    }
}
