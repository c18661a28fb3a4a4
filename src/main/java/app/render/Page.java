/*
 * Holds one layout page's cells in insertion order together with its width-to-height scale.
 * LayoutFactory fills it through addCell, and PageRenderer reads the cells and scale back.
 */
package app.render;

import java.util.ArrayList;
import java.util.List;

public class Page {

    private final List<LayoutCell> cells = new ArrayList<>();
    final double scale;

    public Page(final double scale) {
        this.scale = scale;
    }

    public void addCell(final LayoutCell cell) {
        cells.add(cell);
    }

    int countCellsOfType(final int type) {
        int res = 0;

        for (LayoutCell cell : cells) {
            if (cell.getContent().getType() == type) {
                res++;
            }
        }

        return res;
    }

    /**
     * Returns the list itself, so changes made through it change the page.
     */
    List<LayoutCell> getCells() {
        return cells;
    }

    double getScale() {
        return scale;
    }
}
