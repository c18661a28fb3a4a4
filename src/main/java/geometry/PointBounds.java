package geometry;

/**
 * A circle in projected coordinates that encloses a set of points: the round bounds a cluster is
 * drawn with.
 */
public class PointBounds {

    private final ProjectedPoint center;
    private final float radius;

    public PointBounds(ProjectedPoint center, float radius) {
        this.center = center;
        this.radius = radius;
    }

    public ProjectedPoint getCenter() {
        return center;
    }

    public float getRadius() {
        return radius;
    }
}
