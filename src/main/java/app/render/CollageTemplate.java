package app.render;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The page being shown: its width-to-height ratio, background colour, the photos, and each cell
 * with the index of its photo (-1 for cells without one). Cells keep the order they were added.
 */
public class CollageTemplate {

    private final double aspectRatio;
    private final int backgroundColor;
    private final Uri[] uris;
    private final Map<LayoutCell, Integer> cells = new LinkedHashMap<>();

    public CollageTemplate(final double aspectRatio, final int backgroundColor, final Uri[] uris) {
        this.aspectRatio = aspectRatio;
        this.backgroundColor = backgroundColor;
        this.uris = uris;
    }

    public void addCell(final LayoutCell cell, final int uriIndex) {
        cells.put(cell, uriIndex);
    }

    public Map<LayoutCell, Integer> getCells() {
        return cells;
    }

    public Uri[] getUris() {
        return uris;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public double getAspectRatio() {
        return aspectRatio;
    }
}
