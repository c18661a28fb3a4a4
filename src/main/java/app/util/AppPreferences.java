/*
 * Static accessors that read and write the app's settings in a caller-supplied SharedPreferences.
 * Each getter supplies its own default when its key is absent, and most getters have a matching
 * setter. Setters commit with apply(), so a new value is visible to later getters on the same
 * preferences object at once while the disk write finishes in the background. The time zone and
 * miles getters add fallbacks: the device default zone when no zone ID is stored, and a
 * locale-based guess when the unit choice was never saved.
 */
package app.util;

import android.content.SharedPreferences;


import java.util.Locale;
import java.util.MissingResourceException;
import java.util.TimeZone;

public class AppPreferences {
    /**
     * The cache size is stored as a string, so it is parsed here. The default "50" parses to 50,
     * and setOsmMaxCacheSize writes Integer.toString, so its values round-trip. A stored
     * non-numeric string would make parseInt throw NumberFormatException.
     */
    public static int getOsmMaxCacheSize(SharedPreferences sharedPreferences) {
        return Integer.parseInt(sharedPreferences.getString("pref_osm_max_cache_size", "50"));
    }

    public static int getSlideshowDelay(SharedPreferences sharedPreferences) {
        return sharedPreferences.getInt("pref_key_slideshow_delay", 5);
    }

    /**
     * With no stored ID, for example before setTimeZone was ever called, the device's default zone
     * is returned.
     */
    public static TimeZone getTimeZone(SharedPreferences sharedPreferences) {
        String timeZoneId = getTimeZoneId(sharedPreferences);
        if (timeZoneId == null) {
            return TimeZone.getDefault();
        } else {
            TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
            if (timeZone == null) {
                return TimeZone.getDefault();
            }
            return timeZone;
        }
    }

    private static String getTimeZoneId(SharedPreferences sharedPreferences) {
        return sharedPreferences.getString("pref_time_zone", null);
    }

    public static boolean isOneDriveEnabled(SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean("pref_one_drive", false);
    }

    public static boolean isGeoOnly(SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean("pref_key_geo_only", false);
    }

    /**
     * An explicit saved choice always wins; the answer is guessed from the default locale only
     * when the key is missing.
     */
    public static boolean isMilesUnits(SharedPreferences sharedPreferences) {
        String key = "pref_key_miles";
        if (sharedPreferences.contains(key)) {
            return sharedPreferences.getBoolean(key, false);
        } else {
            String isoCountry;
            try {
                // getISO3Country throws MissingResourceException when the locale's country has no
                // three-letter code, and that case falls back to kilometres.
                isoCountry = Locale.getDefault().getISO3Country();
            } catch (MissingResourceException e) {
                return false;
            }
            // Three-letter ISO 3166 country codes are compared case-insensitively. For example, a
            // default locale of en_US gives "USA" and so miles.
            return (isoCountry.equalsIgnoreCase("usa") || isoCountry.equalsIgnoreCase("mmr"));
        }
    }

    public static boolean isScanNotifications(SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean("pref_scan_notifications", false);
    }

    public static boolean isShowSortingCriterion(SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean("pref_key_show_sorting_criterion", true);
    }

    public static void setGeoOnly(SharedPreferences sharedPreferences, boolean value) {
        sharedPreferences.edit().putBoolean("pref_key_geo_only", value).apply();
    }

    public static void setMapCam(SharedPreferences sharedPreferences, boolean value) {
        sharedPreferences.edit().putBoolean("pref_key_mapcam", value).apply();
    }

    public static void setOsmMaxCacheSize(SharedPreferences sharedPreferences, int maxCacheSize) {
        sharedPreferences.edit().putString("pref_osm_max_cache_size", Integer.toString(maxCacheSize)).apply();
    }

    public static void setShowSortingCriterion(SharedPreferences sharedPreferences, boolean value) {
        sharedPreferences.edit().putBoolean("pref_key_show_sorting_criterion", value).apply();
    }

    public static void setSlideshowDelay(SharedPreferences sharedPreferences, int seconds) {
        sharedPreferences.edit().putInt("pref_key_slideshow_delay", seconds).apply();
    }

    /**
     * Storing null here makes getTimeZone return the device default zone again.
     */
    public static void setTimeZone(SharedPreferences sharedPreferences, String timeZoneId) {
        sharedPreferences.edit().putString("pref_time_zone", timeZoneId).apply();
    }

    public static void setShowDaysBetween(SharedPreferences sharedPreferences, boolean showDaysBetween) {
        sharedPreferences.edit().putBoolean("pref_key_show_days_between", showDaysBetween).apply();
    }

    public static boolean isShowDaysBetween(SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean("pref_key_show_days_between", true);
    }

    public static boolean isMapCam(SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean("pref_key_mapcam", true);
    }

    public static void setShowTripsBetween(SharedPreferences sharedPreferences, boolean showTripsBetween) {
        sharedPreferences.edit().putBoolean("pref_key_show_trips_between", showTripsBetween).apply();
    }

    public static boolean isShowTripsBetween(SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean("pref_key_show_trips_between", true);
    }
}
