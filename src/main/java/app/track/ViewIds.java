/*
 * Holds view id constants taken from the generated R class, so the tracker classes in this package
 * can name row views by short fields. The private constructor keeps the class from being
 * instantiated.
 */
package app.track;

import eu.brisario.photomap.pro.R;

/**
 * View ids of the logged-position row (track_point_item) and the section row (track_list_item).
 */
public final class ViewIds {
    public static final int icon = R.id.icon;
    public static final int badge = R.id.badge;
    public static final int divider = R.id.divider;
    public static final int duration = R.id.duration;
    public static final int distance = R.id.distance;
    public static final int speed = R.id.speed;
    public static final int highlight = R.id.highlight;
    public static final int guide = R.id.guide;
    public static final int time = R.id.time;
    public static final int provider = R.id.provider;
    public static final int coords = R.id.coords;
    public static final int accuracy = R.id.accuracy;
    public static final int altitude = R.id.altitude;
    public static final int bearing = R.id.bearing;
    public static final int speed_value = R.id.speed_value;
    public static final int bar = R.id.bar;
    public static final int map = R.id.map;
    public static final int date = R.id.date;
    public static final int gpsIcon = R.id.gps_icon;
    public static final int networkIcon = R.id.network_icon;
    public static final int maxSpeed = R.id.max_speed;

    private ViewIds() {
    }
}
