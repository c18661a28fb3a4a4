/*
 * Formats byte sizes, distances and durations as short display strings, measures common string
 * prefixes, trims text to a length, and reads and writes strings as a two-byte length followed by
 * UTF-8 bytes. Every method is static and shares only the UTF-8 charset, so writeUtf and readUtf
 * must be used as a pair on the same stream layout.
 */
package app.format;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;

public class FormatUtils
{
    public static final Charset UTF8 = StandardCharsets.UTF_8;

    /**
     * Uses decimal units, so 1_234 gives "1 kB" and 2_500_000 gives "2.5 MB"; DecimalFormat takes
     * its decimal separator from the default locale.
     */
    public static String formatFileSize(long size)
    {
        if (size < 1_000)
            return size + " bytes";
        else if (size < 1_000_000) // 1 MB
            return new DecimalFormat("#0").format(size / 1_000.0d) + " kB";
        else if (size < 1_000_000_000) // 1 GB
            return new DecimalFormat("#0.0").format(size / 1_000_000.0d) + " MB";
        else
            return new DecimalFormat("#0.00").format(size / 1_000_000_000.0d) + " GB";
    }

    /**
     * Counts matching chars from the start until either string ends or a pair differs, so "abcx"
     * and "abdy" give 2, and an empty string gives 0.
     */
    public static int commonPrefixLength(String s1, String s2)
    {
        int i = 0;
        for (; i < s1.length() && i < s2.length() && s1.charAt(i) == s2.charAt(i); ++ i) {}
        return i;
    }

    /**
     * The int cast truncates metres, so 850.7 gives "850 m"; 12345 gives "12.3 km" and 250000
     * gives "250 km".
     */
    public static String formatDistanceMetric(double meters)
    {
        if (Double.valueOf(meters).isNaN())
            return "?";
        else if (meters < 1000)
            return Integer.toString((int) meters) + " m";
        else if (meters < 100000)
            return new DecimalFormat("#0.#").format(meters / 1000.0d) + " km";
        else
            return new DecimalFormat("#0").format(meters / 1000.0d) + " km";
    }

    /**
     * Below one mile the value is shown in yards, so 0.5 gives "880 yd"; 12.34 gives "12.3 mi".
     */
    public static String formatDistanceImperial(double miles) {

        if (Double.valueOf(miles).isNaN())
            return "?";
        else if (miles < 1)
            return new DecimalFormat("#0").format(miles * 1760) + " yd";
        else if (miles < 100)
            return new DecimalFormat("#0.#").format(miles) + " mi";
        else
            return new DecimalFormat("#0").format(miles) + " mi";
    }

    /**
     * Takes milliseconds and shows only the larger units, dropping seconds once a minute is
     * reached: 90_061_000 gives "1 d 1 h 1 min", 45_000 gives "45 s" and 500 gives "500 ms".
     */
    public static String formatDurationLong(long duration)
    {
        long seconds = duration / 1000; // duration in seconds

        long days = seconds / (24 * 3600);
        long hours = seconds % (24 * 3600) / 3600;
        long minutes = seconds % 3600 / 60;

        if (days == 0)
        {
            if (hours == 0)
            {
                if (minutes == 0)
                {
                    if (seconds == 0)
                        return String.format("%d ms", duration);
                    else
                        return String.format("%d s", seconds);
                }
                else
                {
                    return String.format("%d min", minutes);
                }
            }
            else
            {
                return String.format("%d h %d min", hours, minutes);
            }
        }
        else
        {
            return String.format("%d d %d h %d min", days, hours, minutes);
        }
    }

    /**
     * Each step divides with truncation and stops at the first unit under its limit, so 5_400_000
     * ms becomes 90 min and then "1 h".
     */
    public static String formatDurationShort(long duration)
    {
        duration /= 1000; // duration in seconds

        if (duration < 60)
            return duration + " s";
        duration /= 60;

        if (duration < 60)
            return duration + " min";
        duration /= 60;

        if (duration < 24)
            return duration + " h";
        duration /= 24;

        return duration + " d";
    }

    /**
     * Hours wrap at 24 through the modulo and minutes are space-padded, so 3_725_000 ms gives "
     * 1h:02m:05s".
     */
    public static String formatClock(long time)
    {
        long d = time / 1000; // duration in seconds

        long hours = d % (24 * 3600) / 3600;
        long minutes = d % 3600 / 60;
        long seconds = d % 60;

        if (hours == 0)
            return String.format("%2dm:%02ds", minutes, seconds);
        else
            return String.format("%2dh:%02dm:%02ds", hours, minutes, seconds);
    }

    public static String readUtf(DataInputStream dis) throws IOException
    {
        // The length prefix is read as an unsigned short, so this matches writeUtf for byte
        // lengths up to 65535.
        byte[] lenB = new byte[dis.readUnsignedShort()];
        dis.readFully(lenB);
        return new String(lenB, UTF8);
    }

    /**
     * Trims before cutting, so "  hello  " with maxLen 3 gives "hel".
     */
    public static String truncate(String str, int maxLen)
    {
        str = str.trim();
        return str.length() > maxLen ? str.substring(0, maxLen) : str;
    }

    /**
     * The prefix is the UTF-8 byte count, not the char count, written as two bytes ahead of the
     * bytes themselves.
     */
    public static void writeUtf(DataOutputStream dos, String str) throws IOException
    {
        byte[] lenB = str.getBytes(UTF8);
        dos.writeShort(lenB.length);
        dos.write(lenB);
    }
}
