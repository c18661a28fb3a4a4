package dates;

import java.io.Serializable;
import java.util.TimeZone;

/**
 * One calendar day in a time zone: the day string in DateFormats' day format (yyyy-MM-dd) and the
 * zone it is read in. The filter of day folders (type 14).
 */
public class DayFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final TimeZone timeZone;
    private final String day;

    public DayFilter(TimeZone timeZone, String day) {
        this.timeZone = timeZone;
        this.day = day;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    /** The folder builders use this name for getTimeZone. */
    public TimeZone getZone() {
        return timeZone;
    }

    public String getDay() {
        return day;
    }

    /** The folder builders and the diary use these names for getDay. */
    public String getDateString() {
        return day;
    }

    public String getKey() {
        return day;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DayFilter))
            return false;
        DayFilter other = (DayFilter) o;
        return day.equals(other.day) && timeZone.getID().equals(other.timeZone.getID());
    }

    @Override
    public int hashCode() {
        return day.hashCode() * 31 + timeZone.getID().hashCode();
    }

    @Override
    public String toString() {
        return day + " " + timeZone.getID();
    }
}
