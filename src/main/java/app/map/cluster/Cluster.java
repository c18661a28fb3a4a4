/*
 * Collects map items that lie close together on screen. It holds their cursor positions, their
 * projected pixel points and a pixel bounding rectangle. add and merge grow all three and drop the
 * cached point bounds, which getBounds rebuilds lazily from the points.
 */
package app.map.cluster;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import geometry.PointBounds;
import app.geometry.PointBoundsFactory;
import geometry.ProjectedPoint;

public class Cluster {

    private final List<Integer> ids = new ArrayList<>();
    private final List<ProjectedPoint> points = new ArrayList<>();
    /**
     * Starts as a zero-area rectangle at the first point; ClusterManager reads it directly to test
     * containment.
     */
    public Rect rect;

    private PointBounds cachedBounds = null;

    public Cluster(int position, int x, int y) {
        ids.add(position);
        points.add(new ProjectedPoint(x, y));
        rect = new Rect(x, y, x, y);
    }

    public void add(int position, int x, int y) {
        ids.add(position);
        points.add(new ProjectedPoint(x, y));
        rect.union(x, y);

        cachedBounds = null;
    }

    public void merge(Cluster otherCluster) {
        ids.addAll(otherCluster.ids);
        points.addAll(otherCluster.points);
        rect.set(Math.min(rect.left, otherCluster.rect.left), Math.min(rect.top, otherCluster.rect.top), Math.max(rect.right, otherCluster.rect.right), Math.max(rect.bottom, otherCluster.rect.bottom));

        cachedBounds = null;
    }

    public PointBounds getBounds() {
        if (cachedBounds == null) {
            // Computed again only after add or merge has set the cache back to null.
            cachedBounds = PointBoundsFactory.fromPoints(points);
        }
        return cachedBounds;
    }

    public List<Integer> getIds() {
        return ids;
    }

    public ProjectedPoint getCenter() {
        // Centre of the pixel rectangle, not of getBounds; a new object on each call.
        return new ProjectedPoint(rect.exactCenterX(), rect.exactCenterY());
    }

    public int size() {
        return ids.size();
    }
}
