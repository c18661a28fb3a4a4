package app.render;

import java.util.ArrayList;
import java.util.List;

/**
 * Template set 2: photos only, no title and no map, so it needs neither a folder nor a track.
 */
public class PageLayouts {

    private static final int[][] ROWS = {{1}, {2}, {1, 1}, {1, 2}, {2, 1}, {2, 2}, {2, 2, 2}};

    public static List<Page> buildDefaultPages(final float margin) {
        List<Page> pages = new ArrayList<>();
        for (double ratio : PageGrid.RATIOS) {
            for (int[] rows : ROWS) {
                pages.add(PageGrid.build(ratio, margin, null, rows, -1, null));
            }
        }
        return pages;
    }
}
