/*
 * Shared formatters for KML reading and writing. The number formats use the English locale without
 * grouping, and the timestamp formats are ISO-style in UTC, with and without milliseconds.
 */
package kml;

import java.util.TimeZone;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

class KmlFormats {
    /**
     * The English locale fixes the decimal separator to a dot whatever the device locale is.
     */
    static final NumberFormat decimalFormat = NumberFormat.getInstance(Locale.ENGLISH);
    static final NumberFormat coordFormat = NumberFormat.getInstance(Locale.ENGLISH);
    static final SimpleDateFormat isoFormatMillis = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    static final SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    static {
        decimalFormat.setMaximumFractionDigits(6);
        decimalFormat.setGroupingUsed(false);
        coordFormat.setMaximumFractionDigits(6);
        // At most three integer digits, enough for longitudes up to 180. When formatting, larger
        // values lose their high-order digits.
        coordFormat.setMaximumIntegerDigits(3);
        coordFormat.setGroupingUsed(false);

        isoFormatMillis.setTimeZone(TimeZone.getTimeZone("UTC"));
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
}
