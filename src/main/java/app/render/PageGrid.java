package app.render;

import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;

import java.util.List;

/**
 * Builds a page of rows of equal height, each row split into equal columns, with the same margins
 * and title band as LayoutFactory: a horizontal gap of margin, a vertical gap of scale * margin
 * (the same number of pixels), and a full-width title band on top when a title is given.
 */
class PageGrid {

    /** The width-to-height ratios every template set is built at, as in LayoutFactory. */
    static final double[] RATIOS = {1, 3.0 / 4, 1 / 1.5, 4.0 / 3, 1.5 / 1};

    /**
     * @param rows     the number of columns of each row, top to bottom
     * @param mapIndex the cell (counted across the rows) that holds the map, or -1 for none
     */
    static Page build(final double scale, final double margin, final String title, final int[] rows,
                      final int mapIndex, final List<Location> locations) {
        Page page = new Page(scale);
        final double gapV = scale * margin;
        double top = gapV;
        if (title != null) {
            final double textSize = (1 - gapV * 3) / 8;
            page.addCell(new LayoutCell(new TextContent(title, Color.WHITE, 22, Typeface.DEFAULT_BOLD,
                    Color.rgb(153, 0, 0), 17), 0, 0, 1, textSize + gapV));
            top = textSize + gapV + gapV;
        }
        final double rowHeight = (1 - top - gapV * rows.length) / rows.length;
        int index = 0;
        for (int columns : rows) {
            final double columnWidth = (1 - margin * (columns + 1)) / columns;
            for (int c = 0; c < columns; c++) {
                Content content = index == mapIndex ? new LocationContent(locations) : new BlankContent();
                page.addCell(new LayoutCell(content, margin + c * (columnWidth + margin), top, columnWidth,
                        rowHeight));
                index++;
            }
            top += rowHeight + gapV;
        }
        return page;
    }
}
