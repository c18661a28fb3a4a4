package app.geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import geometry.PointBounds;
import geometry.PointMath;
import geometry.ProjectedPoint;

/**
 * Builds the smallest circle that encloses a set of points (Welzl's algorithm, in its iterative
 * form over the points in random order, which takes expected linear time).
 */
public final class PointBoundsFactory {

    /** Slack for float rounding when testing whether a point lies in a circle. */
    private static final double EPSILON = 1e-3;

    private PointBoundsFactory() {
    }

    /**
     * The smallest enclosing circle of the points; a single point gives a circle of radius 0, no
     * point gives null.
     */
    public static PointBounds fromPoints(List<ProjectedPoint> points) {
        if (points.isEmpty())
            return null;
        List<ProjectedPoint> shuffled = new ArrayList<>(points);
        Collections.shuffle(shuffled, new Random(shuffled.size()));

        double[] circle = null;
        for (int i = 0; i < shuffled.size(); i++) {
            ProjectedPoint p = shuffled.get(i);
            if (circle != null && contains(circle, p))
                continue;
            // p lies on the boundary of the circle of the first i + 1 points.
            circle = new double[]{p.x, p.y, 0};
            for (int j = 0; j < i; j++) {
                ProjectedPoint q = shuffled.get(j);
                if (contains(circle, q))
                    continue;
                // p and q both lie on the boundary.
                circle = diameter(p, q);
                for (int k = 0; k < j; k++) {
                    ProjectedPoint r = shuffled.get(k);
                    if (!contains(circle, r))
                        circle = circumcircle(p, q, r);
                }
            }
        }
        return new PointBounds(new ProjectedPoint(circle[0], circle[1]), (float) circle[2]);
    }

    private static boolean contains(double[] circle, ProjectedPoint p) {
        return Math.hypot(p.x - circle[0], p.y - circle[1]) <= circle[2] + EPSILON;
    }

    private static double[] diameter(ProjectedPoint a, ProjectedPoint b) {
        return new double[]{(a.x + b.x) / 2.0, (a.y + b.y) / 2.0, PointMath.distance(a, b) / 2};
    }

    /**
     * The circle through three points. Points on one line have none; the circle over the two that
     * lie farthest apart encloses all three then.
     */
    private static double[] circumcircle(ProjectedPoint a, ProjectedPoint b, ProjectedPoint c) {
        double bx = b.x - a.x, by = b.y - a.y;
        double cx = c.x - a.x, cy = c.y - a.y;
        double d = 2 * (bx * cy - by * cx);
        if (Math.abs(d) < 1e-9) {
            double ab = PointMath.distance(a, b), ac = PointMath.distance(a, c), bc = PointMath.distance(b, c);
            if (ab >= ac && ab >= bc)
                return diameter(a, b);
            return ac >= bc ? diameter(a, c) : diameter(b, c);
        }
        double b2 = bx * bx + by * by, c2 = cx * cx + cy * cy;
        double ux = (cy * b2 - by * c2) / d;
        double uy = (bx * c2 - cx * b2) / d;
        return new double[]{a.x + ux, a.y + uy, Math.hypot(ux, uy)};
    }
}
