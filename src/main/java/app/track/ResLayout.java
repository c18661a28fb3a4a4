package app.track;

import eu.brisario.photomap.pro.R;

/**
 * Layout ids of the clock widget, the confirm dialog and the track group row.
 */
public final class ResLayout {
    public static final int clockWidget = R.layout.widget_clock;
    public static final int confirmDialog = R.layout.dialog_confirm;
    public static final int trackItem = R.layout.item_track_group;

    private ResLayout() {
    }
}
