package geometry;

/**
 * Plane geometry on projected points.
 */
public final class PointMath {

    private PointMath() {
    }

    /**
     * The straight-line distance between the two points, in their pixel units.
     */
    public static double distance(ProjectedPoint a, ProjectedPoint b) {
        return Math.hypot(b.x - a.x, b.y - a.y);
    }
}
