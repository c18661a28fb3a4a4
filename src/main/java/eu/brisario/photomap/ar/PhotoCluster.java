/*
 * Group of projected points with their ids, plus the lowest and highest value added to it;
 * addPoint and merge grow both the point set and that range. Geometry is read from the underlying
 * Cluster: the circle for drawing, the rect for touch hits and the ids for loading photos.
 */
package eu.brisario.photomap.ar;

import android.graphics.Rect;

import app.map.cluster.Cluster;

import geometry.PointBounds;
import geometry.ProjectedPoint;

import java.util.List;

public class PhotoCluster
{
    final Cluster points;
    /**
     * The range starts at the first point's value, so a one-point cluster has equal minimum and
     * maximum.
     */
    double minValue;
    double maxValue;

    public PhotoCluster(final int id, final int xp, final int yp, final double value) {
        points = new Cluster(id, xp, yp);
        minValue = value;
        maxValue = value;
    }

    public void addPoint(int id, int xp, int yp, double value) {
        points.add(id, xp, yp);
        if (value < minValue) {
            minValue = value;
        }
        if (value > maxValue) {
            maxValue = value;
        }
    }

    public void merge(final PhotoCluster other) {
        points.merge(other.points);
        if (other.minValue < minValue) {
            minValue = other.minValue;
        }
        if (other.maxValue > maxValue) {
            maxValue = other.maxValue;
        }
    }

    public PointBounds getCircle() {
        return points.getBounds();
    }

    public List<Integer> getItemIds() {
        return points.getIds();
    }

    public Rect getBoundingRect() {
        return points.rect;
    }

    public ProjectedPoint getCenter() { return points.getCenter(); }

    public int getCount() {
        return points.size();
    }

}
