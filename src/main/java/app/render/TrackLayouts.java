package app.render;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Template set 1: a map cell with the track (null when there is none) beside the photos, no title.
 */
public class TrackLayouts {

    private static final int[][] ROWS = {{1, 1}, {2}, {1, 2}, {2, 2}, {2, 1, 2}};
    /** The map cell of each row layout above. */
    private static final int[] MAP_CELLS = {0, 1, 0, 3, 2};

    public static List<Page> buildTrackPages(final float margin, final List<Location> locations) {
        List<Page> pages = new ArrayList<>();
        for (double ratio : PageGrid.RATIOS) {
            for (int i = 0; i < ROWS.length; i++) {
                pages.add(PageGrid.build(ratio, margin, null, ROWS[i], MAP_CELLS[i], locations));
            }
        }
        return pages;
    }
}
