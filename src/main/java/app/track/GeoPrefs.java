/*
 * Static helpers read and write geo-logging settings in a SharedPreferences store that each call
 * receives, so the class keeps no state of its own. Defaults are applied when a key is read, not
 * written up front, except that getUpdateInterval stores its starting value on first use. Numeric
 * settings are stored as strings and parsed on each read: a non-numeric stored value makes
 * getAccuracyLimit and getInterval throw NumberFormatException, while getUpdateInterval replaces
 * it with 300 seconds.
 */
package app.track;

import android.content.SharedPreferences;

public class GeoPrefs {
    /**
     * KEY_GEO_LOGGING and KEY_GEO_LOGGING_ACTIVE are separate flags with opposite defaults: false
     * for the first, true for the second.
     */
    final static String KEY_GEO_LOGGING = "pref_key_geo_logging";
    final static String KEY_GEO_LOGGING_ACTIVE = "pref_key_geo_logging_active";

    final static String KEY_INTERVAL = "pref_key_geo_logging_interval";
    final static String KEY_UPDATE_INTERVAL = "pref_key_geo_logging_update_interval";
    final static String KEY_GPS_ENABLED = "pref_key_geo_logging_gps";
    final static String KEY_IGNORE_NETWORK = "pref_key_ignore_network";
    final static String KEY_NETWORK_ENABLED = "pref_key_geo_logging_network";
    final static String KEY_NIGHT_MODE = "pref_key_night_mode";
    final static String KEY_ACCURACY_LIMIT = "pref_key_geo_logging_accuracy_limit";

    public static boolean isGeoLoggingActive(SharedPreferences prefs) {
        return prefs.getBoolean(KEY_GEO_LOGGING_ACTIVE, true);
    }

    /**
     * With no stored value this parses the default "100", giving 100.0f.
     */
    public static float getAccuracyLimit(SharedPreferences prefs) {
        return Float.parseFloat(prefs.getString(KEY_ACCURACY_LIMIT, "100"));
    }

    /**
     * With no stored value this returns 10; setInterval stores the value as a decimal string of
     * seconds.
     */
    public static int getInterval(SharedPreferences prefs) {
        return Integer.parseInt(prefs.getString(KEY_INTERVAL, "10"));
    }

    public static int getUpdateInterval(SharedPreferences prefs) {
        // On first read the update interval is seeded from the stored interval, or from 300
        // seconds (5 * 60) when neither key exists. For example, a stored interval of "10" makes
        // the update interval "10" from then on.
        if (!prefs.contains(KEY_UPDATE_INTERVAL)) {
            prefs.edit()
                    .putString(KEY_UPDATE_INTERVAL, prefs.getString(KEY_INTERVAL, Integer.toString(5 * 60)))
                    .apply();
        }

        // The apply above updates the in-memory map at once, so this read already sees the seeded
        // value even before it reaches disk.
        try {
            return Integer.parseInt(prefs.getString(KEY_UPDATE_INTERVAL, Integer.toString(5 * 60)));
        } catch (NumberFormatException e) {
            // A stored value that is not an integer is overwritten with 300 so later reads stop
            // failing.
            setUpdateInterval(prefs, 5 * 60);
            return 5 * 60;
        }
    }

    public static boolean isGpsEnabled(SharedPreferences prefs) {
        return prefs.getBoolean(KEY_GPS_ENABLED, true);
    }

    public static boolean isGeoLogging(SharedPreferences prefs) {
        return prefs.getBoolean(KEY_GEO_LOGGING, false);
    }

    public static boolean isIgnoreNetwork(SharedPreferences prefs) {
        return prefs.getBoolean(KEY_IGNORE_NETWORK, true);
    }

    public static boolean isNetworkEnabled(SharedPreferences prefs) {
        return prefs.getBoolean(KEY_NETWORK_ENABLED, false);
    }

    public static boolean isNightMode(SharedPreferences prefs) {
        return prefs.getBoolean(KEY_NIGHT_MODE, true);
    }

    /**
     * apply commits to memory immediately and writes to disk in the background, so the getters see
     * the new value right away.
     */
    public static void setGeoLoggingActive(SharedPreferences prefs, boolean active) {
        prefs.edit()
                .putBoolean(KEY_GEO_LOGGING_ACTIVE, active)
                .apply();
    }

    public static void setGeoLogging(SharedPreferences prefs, boolean enabled) {
        prefs.edit()
                .putBoolean(KEY_GEO_LOGGING, enabled)
                .apply();
    }

    public static void setInterval(SharedPreferences prefs, int seconds) {
        prefs.edit()
                .putString(KEY_INTERVAL, Integer.toString(seconds))
                .apply();
    }

    public static void setUpdateInterval(SharedPreferences prefs, int seconds) {
        prefs.edit()
                .putString(KEY_UPDATE_INTERVAL, Integer.toString(seconds))
                .apply();
    }
}
