package app.preview;

import java.util.TimeZone;

import app.time.TimeRange;

/**
 * A period the user named, such as a trip: the store builds one period folder (type 20) for it.
 */
public class UserPeriod {
    private final String name;
    private final TimeRange range;
    private final TimeZone timeZone;

    public UserPeriod(String name, TimeRange range, TimeZone timeZone) {
        this.name = name;
        this.range = range;
        this.timeZone = timeZone;
    }

    public String getName() {
        return name;
    }

    public TimeRange getRange() {
        return range;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }
}
