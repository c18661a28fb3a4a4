package app.timeago;

import java.util.Calendar;
import java.util.Date;

/**
 * Says how long ago a time was, in its largest whole unit: "2 years ago", "3 months ago",
 * "1 day ago"; a future time reads "in 2 days".
 */
public class RelativeTimeFormatter {

    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.WEEK_OF_YEAR,
            Calendar.DATE, Calendar.HOUR_OF_DAY, Calendar.MINUTE};
    private static final String[] UNITS = {"year", "month", "week", "day", "hour", "minute"};

    public String format(Date date) {
        Calendar now = Calendar.getInstance();
        boolean past = date.getTime() <= now.getTimeInMillis();
        Calendar from = Calendar.getInstance();
        from.setTime(past ? date : now.getTime());
        Date to = past ? now.getTime() : date;
        for (int i = 0; i < FIELDS.length; i++) {
            int count = 0;
            while (true) {
                from.add(FIELDS[i], 1);
                if (from.getTime().after(to))
                    break;
                count++;
            }
            from.add(FIELDS[i], -1);
            if (count > 0) {
                String span = count + " " + UNITS[i] + (count == 1 ? "" : "s");
                return past ? span + " ago" : "in " + span;
            }
        }
        return "just now";
    }
}
