package app.track;

import eu.brisario.photomap.pro.R;

/**
 * View ids of the clock widget and the track group row.
 */
public final class ResIds {
    public static final int clockImage = R.id.clock_image;
    public static final int countText = R.id.count_text;
    public static final int dateText = R.id.date_text;
    public static final int thumbnail = R.id.thumbnail;
    public static final int hourChart = R.id.hour_chart;
    public static final int weekChart = R.id.week_chart;

    private ResIds() {
    }
}
