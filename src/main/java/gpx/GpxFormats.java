/*
 * Holds the shared number and date formats that GpxParser reads with and GpxWriter writes with.
 * The static block sets them up once: English locale, no grouping separators and at most six
 * fraction digits.
 */
package gpx;

import java.util.TimeZone;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

class GpxFormats {
    static final NumberFormat speedFormat = NumberFormat.getInstance(Locale.ENGLISH);
    static final NumberFormat elevationFormat = NumberFormat.getInstance(Locale.ENGLISH);
    static final NumberFormat coordinateFormat = NumberFormat.getInstance(Locale.ENGLISH);
    static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    static {
        speedFormat.setMaximumFractionDigits(6);
        speedFormat.setGroupingUsed(false);
        elevationFormat.setMaximumFractionDigits(6);
        elevationFormat.setGroupingUsed(false);
        coordinateFormat.setMaximumFractionDigits(6);
        // Coordinates allow at most three integer digits, which is enough for longitudes up to
        // 180.
        coordinateFormat.setMaximumIntegerDigits(3);
        coordinateFormat.setGroupingUsed(false);
        // Times are written in UTC, so the Z pattern always prints +0000.
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
}
