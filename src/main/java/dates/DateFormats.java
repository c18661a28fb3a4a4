package dates;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.time.TimeRange;

/**
 * The day format used for day keys everywhere (the timezones table, the diary, day folders):
 * ISO yyyy-MM-dd, so keys sort in date order. Each call returns a new format, since DateFormat is
 * not thread-safe.
 */
public class DateFormats {

    public static DateFormat forZone(TimeZone timeZone) {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(timeZone);
        return format;
    }

    /** Other callers name forZone so. */
    public static DateFormat getDayFormat(TimeZone timeZone) {
        return forZone(timeZone);
    }

    public static DateFormat getIsoDateFormat(TimeZone timeZone) {
        return forZone(timeZone);
    }

    /**
     * The start of the day in its zone, or null when the day string does not parse.
     */
    public static Date toDate(DayFilter day) {
        try {
            return forZone(day.getTimeZone()).parse(day.getDay());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The whole day in its zone, inclusive: from its start to one millisecond before the next day
     * starts, so days of 23 or 25 hours keep their length. Null when the day does not parse.
     */
    public static TimeRange toRange(DayFilter day) {
        Date start = toDate(day);
        if (start == null)
            return null;
        Calendar calendar = Calendar.getInstance(day.getTimeZone());
        calendar.setTime(start);
        calendar.add(Calendar.DATE, 1);
        return new TimeRange(start.getTime(), calendar.getTimeInMillis() - 1);
    }

    /** Other callers name toRange so. */
    public static TimeRange getTimeRange(DayFilter day) {
        return toRange(day);
    }

    public static TimeRange getDayRange(DayFilter day) {
        return toRange(day);
    }

    /**
     * From the start of the earlier day to the end of the later one, in either order. Null when a
     * day does not parse.
     */
    public static TimeRange getRangeBetween(DayFilter first, DayFilter last) {
        TimeRange a = toRange(first);
        TimeRange b = toRange(last);
        if (a == null || b == null)
            return null;
        return new TimeRange(Math.min(a.getStart(), b.getStart()), Math.max(a.getEnd(), b.getEnd()));
    }
}
