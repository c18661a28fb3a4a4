package app.track;

import eu.brisario.photomap.pro.R;

/**
 * Layout ids of the logged-position row and the section row.
 */
public final class LayoutIds {
    public static final int track_point_item = R.layout.track_point_item;
    public static final int trackListItem = R.layout.track_list_item;

    private LayoutIds() {
    }
}
