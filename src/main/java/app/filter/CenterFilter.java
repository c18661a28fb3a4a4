package app.filter;

import java.io.Serializable;

import geo.GeoPoint;

/**
 * The filter of surroundings folders (type 18): a circle of radius meters around a center.
 */
public class CenterFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    public final GeoPoint center;
    public final float radius;

    public CenterFilter(GeoPoint center, float radius) {
        this.center = center;
        this.radius = radius;
    }

    /**
     * True when the point lies in the circle, its edge included.
     */
    public boolean accept(GeoPoint point) {
        return point != null && GeoPoint.distance(center, point) <= radius;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CenterFilter))
            return false;
        CenterFilter other = (CenterFilter) o;
        return center.equals(other.center) && radius == other.radius;
    }

    @Override
    public int hashCode() {
        return center.hashCode() * 31 + Float.hashCode(radius);
    }
}
