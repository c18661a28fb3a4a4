package app.track;

import eu.brisario.photomap.pro.R;

/**
 * Drawable ids used by the tracker classes: the widget logo, the notification icon and the
 * segment icons, one per point count (1 to 5) plus a default.
 */
public final class DrawableIds {
    public static final int logo = R.drawable.logo;
    public static final int notificationIcon = R.drawable.notification_geo_logging;
    public static final int ic_segment_1 = R.drawable.ic_segment_1;
    public static final int ic_segment_2 = R.drawable.ic_segment_2;
    public static final int ic_segment_3 = R.drawable.ic_segment_3;
    public static final int ic_segment_4 = R.drawable.ic_segment_4;
    public static final int ic_segment_5 = R.drawable.ic_segment_5;
    public static final int ic_segment_default = R.drawable.ic_segment_default;
    public static final int iconType1 = R.drawable.ic_segment_1;
    public static final int iconType2 = R.drawable.ic_segment_2;
    public static final int iconType3 = R.drawable.ic_segment_3;
    public static final int iconType4 = R.drawable.ic_segment_4;
    public static final int iconType5 = R.drawable.ic_segment_5;
    public static final int iconDefault = R.drawable.ic_segment_default;

    private DrawableIds() {
    }
}
