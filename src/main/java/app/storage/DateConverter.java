/*
 * Shifts an instant so that its UTC wall-clock reading stays the same in another time zone,
 * reusing one shared UTC calendar whose offset fields are overwritten on each call.
 */
package app.storage;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateConverter {

    private static final TimeZone utcZone;
    private static final Calendar utcCalendar;

    static {
        utcZone = TimeZone.getTimeZone("UTC");
        utcCalendar = Calendar.getInstance(utcZone);
    }

    // Returns the instant whose wall-clock time in the given zone equals the UTC wall-clock time of instant.
    public static synchronized Date convertToZone(Date instant, TimeZone zone) {
        // Every call mutates this one calendar, which is why the method is synchronized.
        Calendar mutatingCalendar = DateConverter.utcCalendar;


        mutatingCalendar.set(Calendar.ZONE_OFFSET, 0);
        mutatingCalendar.set(Calendar.DST_OFFSET, 0);
        mutatingCalendar.setTime(instant);
        int millis = (int) (mutatingCalendar.get(11) * 3600000L + mutatingCalendar.get(12) * 60000L + mutatingCalendar.get(13) * 1000L + mutatingCalendar.get(14));
        millis = zone.getOffset(mutatingCalendar.get(0), mutatingCalendar.get(1), mutatingCalendar.get(2), mutatingCalendar.get(5), mutatingCalendar.get(7), millis);

        // Setting the zone's raw and daylight parts makes getTime read the same fields as wall
        // time in that zone; for example 12:00 UTC becomes 10:00 UTC in a zone at plus two hours.
        mutatingCalendar.set(Calendar.ZONE_OFFSET, zone.getRawOffset());
        mutatingCalendar.set(Calendar.DST_OFFSET, millis - zone.getRawOffset());

        return mutatingCalendar.getTime();
    }
}
