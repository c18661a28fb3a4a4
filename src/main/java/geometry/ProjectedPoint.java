package geometry;

/**
 * A point in projected (screen or map pixel) coordinates. The coordinates are floats, as the
 * Canvas calls that draw at them take them; callers may pass doubles or ints.
 */
public class ProjectedPoint {

    public final float x;
    public final float y;

    public ProjectedPoint(double x, double y) {
        this.x = (float) x;
        this.y = (float) y;
    }
}
