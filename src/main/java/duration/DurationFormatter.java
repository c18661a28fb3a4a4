package duration;

import android.content.res.Resources;

import eu.brisario.photomap.pro.R;

/**
 * Formats a duration in words for lists, with its two largest units: "3 days 4 hours",
 * "5 hours 20 minutes", "12 minutes". Under a minute it gives the seconds.
 */
public class DurationFormatter {

    private DurationFormatter() {
    }

    public static String format(Resources res, long millis) {
        // Negative input counts as zero; each division truncates, so 119999 ms gives 1 minute, and
        // seconds drop out once a minute is reached.
        long minutes = Math.max(0, millis) / 60000;
        long hours = minutes / 60;
        long days = hours / 24;
        if (days > 0) {
            // The int cast only picks the plural form. A zero second unit is left out, so 49 hours
            // gives days plus 1 hour, while 48 hours gives only the days.
            return join(res.getQuantityString(R.plurals.duration_days, (int) days, days),
                    hours % 24 == 0 ? null : res.getQuantityString(R.plurals.duration_hours, (int) (hours % 24), hours % 24));
        }
        if (hours > 0) {
            return join(res.getQuantityString(R.plurals.duration_hours, (int) hours, hours),
                    minutes % 60 == 0 ? null : res.getQuantityString(R.plurals.duration_minutes, (int) (minutes % 60), minutes % 60));
        }
        if (minutes > 0) {
            return res.getQuantityString(R.plurals.duration_minutes, (int) minutes, minutes);
        }
        // Under a minute, 59999 ms gives "59" and the seconds word, which has no plural form.
        return Math.max(0, millis) / 1000 + " " + res.getString(R.string.part_seconds);
    }

    private static String join(String first, String second) {
        return second == null ? first : first + " " + second;
    }
}
