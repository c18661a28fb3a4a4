/*
 * Builds a fixed set of page layouts for PageRenderer to draw as previews. Each page is a list of
 * rectangular cells whose positions and sizes are fractions of the page width and height.
 * buildAllPages is the only public entry: it runs five layout variants at five width-to-height
 * scales and joins their pages in a fixed order. Every page starts with a full-width title band
 * holding mapTitle, then places one LocationContent cell and some BlankContent cells in a grid.
 * The grid uses margins of ratioWidth horizontally and scale * ratioWidth vertically.
 */
package app.render;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class LayoutFactory {

    /**
     * Builds two pages on a two-row grid. Page 1 stacks two full-width cells with the locations on
     * top. Page 2 splits the area below the title into two full-height columns, with the locations
     * on the right.
     */
    private static List<Page> layoutVariantA(final Context context, final double scale, final double ratioWidth,
                                             final String mapTitle, final List<Location> locations) {
        List<Page> pages = new ArrayList<>();

        // Vertical gap that matches the horizontal margin in pixels. The renderer makes width /
        // height equal scale, so ratioWidth * width pixels is ratioWidth * scale of the height.
        // For example, ratioWidth 0.02 at scale 1.5 gives a vertical gap of 0.03.
        final double availableHeightS = scale * ratioWidth;
        // One eighth of the height left after three vertical gaps; the title band is textSize plus
        // one gap. With ratioWidth 0.02 and scale 1: S = 0.02, textSize = 0.94 / 8 = 0.1175, band
        // = 0.1375.
        final double textSize = (1 - availableHeightS * 3) / 8;
        final double availableWidth = 1 - ratioWidth * 2;
        // Each of the two rows gets half of what remains after the band and three gaps (below the
        // band, between the rows, at the bottom). In the example: (1 - 0.06 - 0.1375) / 2 =
        // 0.40125. The rows then end at 0.1575 + 0.40125 + 0.02 + 0.40125 = 0.98, leaving exactly
        // one gap at the bottom.
        final double availableHeight = (1 - availableHeightS * 3 - (textSize + availableHeightS)) / 2;

        Typeface typefaceTitle = Typeface.DEFAULT_BOLD;

        // page 1
        {
            Page page = new Page(scale);

            // Content starts one gap below the title band, at 0.1575 in the example.
            double topY = textSize + availableHeightS + availableHeightS;
            page.addCell(new LayoutCell(new TextContent(mapTitle, Color.WHITE, 22, typefaceTitle, Color.rgb(153, 0, 0), 17), 0, 0, 1, textSize + availableHeightS));
            page.addCell(new LayoutCell(new LocationContent(locations), ratioWidth, topY, availableWidth, availableHeight));
            // The second row starts after the first row plus one gap.
            page.addCell(new LayoutCell(new BlankContent(), ratioWidth, topY + availableHeight + availableHeightS, availableWidth, availableHeight));

            pages.add(page);
        }

        // page 2
        {
            Page page = new Page(scale);

            double topY = textSize + availableHeightS + availableHeightS;
            page.addCell(new LayoutCell(new TextContent(mapTitle, Color.WHITE, 22, typefaceTitle, Color.rgb(153, 0, 0), 17), 0, 0, 1, textSize + availableHeightS));
            // Column width for two columns with three horizontal margins (left, middle, right).
            // ratioWidth 0.02 gives (1 - 0.06) / 2 = 0.47, so the columns span 0.02-0.49 and
            // 0.51-0.98.
            double availableWidthP = (1 - ratioWidth * 3) / 2;
            // One row filling the page below the title band, minus the top and bottom gaps: 1 -
            // 0.1375 - 0.04 = 0.8225 in the example.
            double availableHeightP = 1 - (textSize + availableHeightS) - availableHeightS * 2;
            page.addCell(new LayoutCell(new BlankContent(), ratioWidth, topY, availableWidthP, availableHeightP));
            // 0.5 + ratioWidth / 2 equals ratioWidth + availableWidthP + ratioWidth, so the middle
            // margin matches the outer ones.
            page.addCell(new LayoutCell(new LocationContent(locations), 0.5 + ratioWidth / 2, topY, availableWidthP, availableHeightP));

            pages.add(page);
        }

        return pages;
    }

    /**
     * Builds three pages. Pages 1 and 2 have a full-width top cell over two half-width bottom
     * cells; the locations take the top cell on page 1 and the bottom-right cell on page 2. Page 3
     * uses a tall left column beside two stacked right cells, with the locations at the bottom
     * right. Row height and column width use the formulas of layoutVariantA, so the grids line up
     * across variants.
     */
    private static List<Page> layoutVariantB(final Context context, final double scale, final double ratioWidth,
                                             final String mapTitle, final List<Location> locations) {
        List<Page> pages = new ArrayList<>();
        final double availableHeightS = scale * ratioWidth;

        // page 1
        {
            Page page = new Page(scale);

            Typeface typefaceTitle = Typeface.DEFAULT_BOLD;
            // These values are recomputed for each page but depend only on scale and ratioWidth,
            // so all three pages share one grid.
            final double textSize = (1 - availableHeightS * 3) / 8;
            final double availableWidth = 1 - ratioWidth * 2;
            final double availableHeight = (1 - availableHeightS * 3 - (textSize + availableHeightS)) / 2;

            page.addCell(new LayoutCell(new TextContent(mapTitle, Color.WHITE, 22, typefaceTitle, Color.rgb(153, 0, 0), 17), 0, 0, 1, textSize + availableHeightS));
            double y = textSize + availableHeightS + availableHeightS + 0;
            page.addCell(new LayoutCell(new LocationContent(locations), ratioWidth, y, availableWidth, availableHeight));
            // Stepping down by one gap plus one row keeps the bottom row ending one gap above the
            // page edge.
            y += availableHeightS + availableHeight;

            double availableWidthP = (1 - ratioWidth * 3) / 2;
            page.addCell(new LayoutCell(new BlankContent(), ratioWidth, y, availableWidthP, availableHeight));
            // Same right-column offset as in layoutVariantA page 2.
            double x2p = 0.5 + ratioWidth / 2;
            page.addCell(new LayoutCell(new BlankContent(), x2p, y, availableWidthP, availableHeight));

            pages.add(page);
        }

        // page 2
        {
            Page page = new Page(scale);

            Typeface typefaceTitle = Typeface.DEFAULT_BOLD;
            final double textSize = (1 - availableHeightS * 3) / 8;
            final double availableWidth = 1 - ratioWidth * 2;
            final double availableHeight = (1 - availableHeightS * 3 - (textSize + availableHeightS)) / 2;

            page.addCell(new LayoutCell(new TextContent(mapTitle, Color.WHITE, 22, typefaceTitle, Color.rgb(153, 0, 0), 17), 0, 0, 1, textSize + availableHeightS));
            double y = textSize + availableHeightS + availableHeightS + 0;
            page.addCell(new LayoutCell(new BlankContent(), ratioWidth, y, availableWidth, availableHeight));
            y += availableHeightS + availableHeight;

            double availableWidthP = (1 - ratioWidth * 3) / 2;
            page.addCell(new LayoutCell(new BlankContent(), ratioWidth, y, availableWidthP, availableHeight));
            double x2p = 0.5 + ratioWidth / 2;
            // Only the place of the LocationContent differs from page 1: here it takes the
            // bottom-right cell.
            page.addCell(new LayoutCell(new LocationContent(locations), x2p, y, availableWidthP, availableHeight));

            pages.add(page);
        }

        // page 3
        {
            Page page = new Page(scale);

            Typeface typefaceTitle = Typeface.DEFAULT_BOLD;
            final double textSize = (1 - availableHeightS * 3) / 8;
            final double availableHeight = (1 - availableHeightS * 3 - (textSize + availableHeightS)) / 2;

            page.addCell(new LayoutCell(new TextContent(mapTitle, Color.WHITE, 22, typefaceTitle, Color.rgb(153, 0, 0), 17), 0, 0, 1, textSize + availableHeightS));
            double y = textSize + availableHeightS + availableHeightS + 0;

            double availableWidthP = (1 - ratioWidth * 3) / 2;
            // Top of the lower right-hand cell, one row and one gap below y.
            double y2 = y + (availableHeight + availableHeightS);
            // The left cell runs down to one gap above the bottom, so its height 1 - y - S equals
            // two rows plus the gap between them. In the example that is 0.8225 = 2 * 0.40125 +
            // 0.02, lining up with the bottom of the right column.
            page.addCell(new LayoutCell(new BlankContent(), ratioWidth, y, availableWidthP, 1 - y - availableHeightS));
            double x2p = 0.5 + ratioWidth / 2;
            page.addCell(new LayoutCell(new BlankContent(), x2p, y, availableWidthP, availableHeight));
            page.addCell(new LayoutCell(new LocationContent(locations), x2p, y2, availableWidthP, availableHeight));

            pages.add(page);
        }

        return pages;
    }

    /**
     * Builds a single page: a 2 x 2 grid of equal cells below the title band, with the locations
     * in the bottom-right cell.
     */
    private static List<Page> layoutVariantC(final Context context, final double scale, final double ratioWidth,
                                             final String mapTitle, final List<Location> locations) {
        List<Page> pages = new ArrayList<>();
        final double availableHeightS = scale * ratioWidth;

        // page 1
        {
            Page page = new Page(scale);

            Typeface typefaceTitle = Typeface.DEFAULT_BOLD;
            final double textSize = (1 - availableHeightS * 3) / 8;
            // Same value as the two-row height in the other variants, with the terms in a
            // different order.
            final double availableHeight = (1 - (textSize + availableHeightS) - availableHeightS * 3) / 2;

            page.addCell(new LayoutCell(new TextContent(mapTitle, Color.WHITE, 22, typefaceTitle, Color.rgb(153, 0, 0), 17), 0, 0, 1, textSize + availableHeightS));
            double y = textSize + availableHeightS + availableHeightS;
            double availableWidthP = (1 - ratioWidth * 3) / 2;
            page.addCell(new LayoutCell(new BlankContent(), ratioWidth, y, availableWidthP, availableHeight));
            double x2p = 0.5 + ratioWidth / 2;
            page.addCell(new LayoutCell(new BlankContent(), x2p, y, availableWidthP, availableHeight));
            // Step down to the second row.
            y = y + availableHeight + availableHeightS;
            page.addCell(new LayoutCell(new BlankContent(), ratioWidth, y, availableWidthP, availableHeight));
            page.addCell(new LayoutCell(new LocationContent(locations), x2p, y, availableWidthP, availableHeight));

            pages.add(page);
        }

        return pages;
    }

    /**
     * Builds four pages on a three-row, two-column grid with some cells merged. Pages 1 and 3 make
     * the middle row one full-width cell. Pages 2 and 4 join the right cells of rows two and three
     * into one tall cell. The locations go top-left on pages 1 and 2, in the full-width middle row
     * on page 3, and in the tall right cell on page 4.
     */
    private static List<Page> layoutVariantD(final Context context, final double scale, final double ratioWidth,
                                             final String mapTitle, final List<Location> locations) {
        List<Page> pages = new ArrayList<>();
        final double availableHeightS = scale * ratioWidth;

        // page 1
        {
            Page page = new Page(scale);

            Typeface typefaceTitle = Typeface.DEFAULT_BOLD;
            final double textSize = (1 - availableHeightS * 3) / 8;
            // Three rows share the height left after the title band and four gaps (below the band,
            // two between rows, one at the bottom). With ratioWidth 0.02 and scale 1: (1 - 0.1375
            // - 0.08) / 3 ≈ 0.2608. The rows then start at 0.1575, 0.4383 and 0.7192, and the last
            // ends at 0.98.
            final double availableHeight = (1 - (textSize + availableHeightS) - availableHeightS * 4) / 3;

            page.addCell(new LayoutCell(new TextContent(mapTitle, Color.WHITE, 22, typefaceTitle, Color.rgb(153, 0, 0), 17), 0, 0, 1, textSize + availableHeightS));
            double y = textSize + availableHeightS + availableHeightS;
            double availableWidthP = (1 - ratioWidth * 3) / 2;
            page.addCell(new LayoutCell(new LocationContent(locations), ratioWidth, y, availableWidthP, availableHeight));
            // 2 * ratioWidth + availableWidthP simplifies to 0.5 + ratioWidth / 2, the same
            // right-column offset the two-row variants use (0.51 for ratioWidth 0.02).
            double x2p = 2 * ratioWidth + availableWidthP;
            page.addCell(new LayoutCell(new BlankContent(), x2p, y, availableWidthP, availableHeight));
            y = y + availableHeight + availableHeightS;
            // Full-width middle row: one cell spanning both columns and the middle margin.
            page.addCell(new LayoutCell(new BlankContent(), ratioWidth, y, 1 - ratioWidth * 2, availableHeight));
            y = y + availableHeight + availableHeightS;
            page.addCell(new LayoutCell(new BlankContent(), ratioWidth, y, availableWidthP, availableHeight));
            page.addCell(new LayoutCell(new BlankContent(), x2p, y, availableWidthP, availableHeight));

            pages.add(page);
        }

        // page 2
        {
            Page page = new Page(scale);

            Typeface typefaceTitle = Typeface.DEFAULT_BOLD;
            final double textSize = (1 - availableHeightS * 3) / 8;
            final double availableHeight = (1 - (textSize + availableHeightS) - availableHeightS * 4) / 3;

            page.addCell(new LayoutCell(new TextContent(mapTitle, Color.WHITE, 22, typefaceTitle, Color.rgb(153, 0, 0), 17), 0, 0, 1, textSize + availableHeightS));
            double y = textSize + availableHeightS + availableHeightS;
            double availableWidthP = (1 - ratioWidth * 3) / 2;
            page.addCell(new LayoutCell(new LocationContent(locations), ratioWidth, y, availableWidthP, availableHeight));
            double x2p = 2 * ratioWidth + availableWidthP;
            page.addCell(new LayoutCell(new BlankContent(), x2p, y, availableWidthP, availableHeight));
            y = y + availableHeight + availableHeightS;
            page.addCell(new LayoutCell(new BlankContent(), ratioWidth, y, availableWidthP, availableHeight));
            // This right-hand cell spans rows two and three plus the gap between them, 2 * 0.2608
            // + 0.02 ≈ 0.5417 in the example, so row three holds only a left cell.
            page.addCell(new LayoutCell(new BlankContent(), x2p, y, availableWidthP, availableHeight + availableHeightS + availableHeight));
            y = y + availableHeight + availableHeightS;
            page.addCell(new LayoutCell(new BlankContent(), ratioWidth, y, availableWidthP, availableHeight));

            pages.add(page);
        }

        // page 3
        {
            Page page = new Page(scale);

            Typeface typefaceTitle = Typeface.DEFAULT_BOLD;
            final double textSize = (1 - availableHeightS * 3) / 8;
            final double availableHeight = (1 - (textSize + availableHeightS) - availableHeightS * 4) / 3;

            page.addCell(new LayoutCell(new TextContent(mapTitle, Color.WHITE, 22, typefaceTitle, Color.rgb(153, 0, 0), 17), 0, 0, 1, textSize + availableHeightS));
            double y = textSize + availableHeightS + availableHeightS;
            double availableWidthP = (1 - ratioWidth * 3) / 2;
            page.addCell(new LayoutCell(new BlankContent(), ratioWidth, y, availableWidthP, availableHeight));
            double x2p = 2 * ratioWidth + availableWidthP;
            page.addCell(new LayoutCell(new BlankContent(), x2p, y, availableWidthP, availableHeight));
            y = y + availableHeight + availableHeightS;
            // Page 3 keeps page 1's grid and moves the locations into the full-width middle row.
            page.addCell(new LayoutCell(new LocationContent(locations), ratioWidth, y, 1 - ratioWidth * 2, availableHeight));
            y = y + availableHeight + availableHeightS;
            page.addCell(new LayoutCell(new BlankContent(), ratioWidth, y, availableWidthP, availableHeight));
            page.addCell(new LayoutCell(new BlankContent(), x2p, y, availableWidthP, availableHeight));

            pages.add(page);
        }

        // page 4
        {
            Page page = new Page(scale);

            Typeface typefaceTitle = Typeface.DEFAULT_BOLD;
            final double textSize = (1 - availableHeightS * 3) / 8;
            final double availableHeight = (1 - (textSize + availableHeightS) - availableHeightS * 4) / 3;

            page.addCell(new LayoutCell(new TextContent(mapTitle, Color.WHITE, 22, typefaceTitle, Color.rgb(153, 0, 0), 17), 0, 0, 1, textSize + availableHeightS));
            double y = textSize + availableHeightS + availableHeightS;
            double availableWidthP = (1 - ratioWidth * 3) / 2;
            page.addCell(new LayoutCell(new BlankContent(), ratioWidth, y, availableWidthP, availableHeight));
            double x2p = 2 * ratioWidth + availableWidthP;
            page.addCell(new LayoutCell(new BlankContent(), x2p, y, availableWidthP, availableHeight));
            y = y + availableHeight + availableHeightS;
            page.addCell(new LayoutCell(new BlankContent(), ratioWidth, y, availableWidthP, availableHeight));
            // Page 4 keeps page 2's grid and moves the locations into the tall right-hand cell.
            page.addCell(new LayoutCell(new LocationContent(locations), x2p, y, availableWidthP, availableHeight + availableHeightS + availableHeight));
            y = y + availableHeight + availableHeightS;
            page.addCell(new LayoutCell(new BlankContent(), ratioWidth, y, availableWidthP, availableHeight));

            pages.add(page);
        }

        return pages;
    }

    /**
     * Builds two pages on a plain grid of six equal cells in three rows and two columns, using the
     * row height of layoutVariantD. The locations sit top-left on page 1 and bottom-right on page
     * 2.
     */
    private static List<Page> layoutVariantE(final Context context, final double scale, final double ratioWidth,
                                             final String mapTitle, final List<Location> locations) {
        List<Page> pages = new ArrayList<>();
        final double availableHeightS = scale * ratioWidth;

        // page 1
        {
            Page page = new Page(scale);

            Typeface typefaceTitle = Typeface.DEFAULT_BOLD;
            final double textSize = (1 - availableHeightS * 3) / 8;
            final double availableHeight = (1 - (textSize + availableHeightS) - availableHeightS * 4) / 3;

            page.addCell(new LayoutCell(new TextContent(mapTitle, Color.WHITE, 22, typefaceTitle, Color.rgb(153, 0, 0), 17), 0, 0, 1, textSize + availableHeightS));
            double y = textSize + availableHeightS + availableHeightS;
            double availableWidthP = (1 - ratioWidth * 3) / 2;
            page.addCell(new LayoutCell(new LocationContent(locations), ratioWidth, y, availableWidthP, availableHeight));
            double x2p = 2 * ratioWidth + availableWidthP;
            page.addCell(new LayoutCell(new BlankContent(), x2p, y, availableWidthP, availableHeight));
            y = y + availableHeight + availableHeightS;
            page.addCell(new LayoutCell(new BlankContent(), ratioWidth, y, availableWidthP, availableHeight));
            page.addCell(new LayoutCell(new BlankContent(), x2p, y, availableWidthP, availableHeight));
            // Third row; it ends one gap above the page bottom.
            y = y + availableHeight + availableHeightS;
            page.addCell(new LayoutCell(new BlankContent(), ratioWidth, y, availableWidthP, availableHeight));
            page.addCell(new LayoutCell(new BlankContent(), x2p, y, availableWidthP, availableHeight));

            pages.add(page);
        }

        // page 2
        {
            Page page = new Page(scale);

            Typeface typefaceTitle = Typeface.DEFAULT_BOLD;
            final double textSize = (1 - availableHeightS * 3) / 8;
            final double availableHeight = (1 - (textSize + availableHeightS) - availableHeightS * 4) / 3;

            page.addCell(new LayoutCell(new TextContent(mapTitle, Color.WHITE, 22, typefaceTitle, Color.rgb(153, 0, 0), 17), 0, 0, 1, textSize + availableHeightS));
            double y = textSize + availableHeightS + availableHeightS;
            double availableWidthP = (1 - ratioWidth * 3) / 2;
            page.addCell(new LayoutCell(new BlankContent(), ratioWidth, y, availableWidthP, availableHeight));
            double x2p = 2 * ratioWidth + availableWidthP;
            page.addCell(new LayoutCell(new BlankContent(), x2p, y, availableWidthP, availableHeight));
            y = y + availableHeight + availableHeightS;
            page.addCell(new LayoutCell(new BlankContent(), ratioWidth, y, availableWidthP, availableHeight));
            page.addCell(new LayoutCell(new BlankContent(), x2p, y, availableWidthP, availableHeight));
            y = y + availableHeight + availableHeightS;
            page.addCell(new LayoutCell(new BlankContent(), ratioWidth, y, availableWidthP, availableHeight));
            page.addCell(new LayoutCell(new LocationContent(locations), x2p, y, availableWidthP, availableHeight));

            pages.add(page);
        }

        return pages;
    }

    /**
     * Builds every variant at five scales, each the width-to-height ratio PageRenderer later gives
     * the page: 1, 3/4 and 2/3 for square and taller pages, 4/3 and 3/2 for wider ones. Variants
     * are added in the order E, D, C, B, A, each across the scales in the listed order. The result
     * holds 10 + 20 + 5 + 15 + 10 = 60 pages, always in the same order. Nothing checks that
     * ratioWidth leaves positive sizes; the column width alone needs ratioWidth below 1/3.
     */
    public static List<Page> buildAllPages(final Context context, final double ratioWidth, final String mapTitle, final List<Location> locations) {
        List<Page> pages = new ArrayList<>();

        pages.addAll(layoutVariantE(context, 1, ratioWidth, mapTitle, locations));
        // The double literal matters here: 3 / 4 in int arithmetic would be 0.
        pages.addAll(layoutVariantE(context, 3.0 / 4, ratioWidth, mapTitle, locations));
        pages.addAll(layoutVariantE(context, 1 / 1.5, ratioWidth, mapTitle, locations));
        pages.addAll(layoutVariantE(context, 4.0 / 3, ratioWidth, mapTitle, locations));
        pages.addAll(layoutVariantE(context, 1.5 / 1, ratioWidth, mapTitle, locations));

        pages.addAll(layoutVariantD(context, 1, ratioWidth, mapTitle, locations));
        pages.addAll(layoutVariantD(context, 3.0 / 4, ratioWidth, mapTitle, locations));
        pages.addAll(layoutVariantD(context, 1 / 1.5, ratioWidth, mapTitle, locations));
        pages.addAll(layoutVariantD(context, 4.0 / 3, ratioWidth, mapTitle, locations));
        pages.addAll(layoutVariantD(context, 1.5 / 1, ratioWidth, mapTitle, locations));

        pages.addAll(layoutVariantC(context, 1, ratioWidth, mapTitle, locations));
        pages.addAll(layoutVariantC(context, 3.0 / 4, ratioWidth, mapTitle, locations));
        pages.addAll(layoutVariantC(context, 1 / 1.5, ratioWidth, mapTitle, locations));
        pages.addAll(layoutVariantC(context, 4.0 / 3, ratioWidth, mapTitle, locations));
        pages.addAll(layoutVariantC(context, 1.5 / 1, ratioWidth, mapTitle, locations));

        pages.addAll(layoutVariantB(context, 1, ratioWidth, mapTitle, locations));
        pages.addAll(layoutVariantB(context, 3.0 / 4, ratioWidth, mapTitle, locations));
        pages.addAll(layoutVariantB(context, 1 / 1.5, ratioWidth, mapTitle, locations));
        pages.addAll(layoutVariantB(context, 4.0 / 3, ratioWidth, mapTitle, locations));
        pages.addAll(layoutVariantB(context, 1.5 / 1, ratioWidth, mapTitle, locations));

        pages.addAll(layoutVariantA(context, 1, ratioWidth, mapTitle, locations));
        pages.addAll(layoutVariantA(context, 3.0 / 4, ratioWidth, mapTitle, locations));
        pages.addAll(layoutVariantA(context, 1 / 1.5, ratioWidth, mapTitle, locations));
        pages.addAll(layoutVariantA(context, 4.0 / 3, ratioWidth, mapTitle, locations));
        pages.addAll(layoutVariantA(context, 1.5 / 1, ratioWidth, mapTitle, locations));

        return pages;
    }
}
