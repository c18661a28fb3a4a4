package app.filters;

import app.filter.CenterFilter;
import cursor.MediaCursor;

/**
 * Matches objects located in the circle. Needs the latitude and longitude columns.
 */
public class AreaFilter implements ObjectFilter {
    private final CenterFilter area;

    public AreaFilter(CenterFilter area) {
        this.area = area;
    }

    @Override
    public boolean matches(MediaCursor row) {
        return area.accept(row.getGeoPoint());
    }
}
