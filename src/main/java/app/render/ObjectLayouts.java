/*
 * Builds template set 4: five PageGrid ratios times seven row layouts gives 35 titled pages,
 * ordered by ratio first.
 */
package app.render;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Template set 4: the folder's title band above photos, no map.
 */
public class ObjectLayouts {

    private static final int[][] ROWS = {{1}, {2}, {1, 1}, {1, 2}, {2, 1}, {2, 2}, {2, 2, 2}};

    public static List<Page> buildObjectPages(final Context context, final float margin, final String title) {
        List<Page> pages = new ArrayList<>();
        for (double ratio : PageGrid.RATIOS) {
            for (int[] rows : ROWS) {
                // A mapIndex of -1 matches no cell, so every photo cell is blank and locations can
                // stay null.
                pages.add(PageGrid.build(ratio, margin, title, rows, -1, null));
            }
        }
        return pages;
    }
}
