package geometry;

/**
 * A point in projected (screen or map pixel) coordinates.
 */
public class ProjectedPoint {

    public final double x;
    public final double y;

    public ProjectedPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
