/*
 * Chooses how many grid columns fit the screen width for three cell sizes, all routed through one
 * shared clamp routine; a helper also gives whole pixels per dp.
 */
package app.util;

import display.DisplayUtils;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class GridSizes {
    /**
     * Divides the width in pixels by the cell width in pixels, rounding down. It then caps the
     * count at the orientation's maximum and raises it to the minimum, so the minimum wins on
     * conflict. Example: a width of 1080 px with 60 dp equal to 180 px gives 6 small columns in
     * portrait, where the maximum is 8.
     */
    private static int computeColumnCount(Resources resources, Point size,
                                          float dpSize, int minColumns, int maxColumns, int maxColumnsLandscape) {
        int columnSize = DisplayUtils.dpToPx(resources, dpSize);
        int columnCount = size.x / columnSize;
        int orientation = resources.getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (columnCount > maxColumnsLandscape) {
                columnCount = maxColumnsLandscape;
            }
        } else {
            if (columnCount > maxColumns) {
                columnCount = maxColumns;
            }
        }
        if (columnCount < minColumns) {
            columnCount = minColumns;
        }
        return columnCount;
    }

    public static int getColumnCountSmall(Resources resources, Point size) {
        return computeColumnCount(resources, size, 60, 3, 8, 12);
    }

    public static int getColumnCountMedium(Resources resources, Point size) {
        return computeColumnCount(resources, size, 110, 2, 4, 6);
    }

    public static int getColumnCountLarge(Resources resources, Point size) {
        return computeColumnCount(resources, size, 180, 1, 3, 5);
    }

    /**
     * Converts one dp to pixels and rounds it, so a density of 2.625 gives 3.
     */
    public static int getPixelsPerDp(DisplayMetrics metrics) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics));
    }
}
