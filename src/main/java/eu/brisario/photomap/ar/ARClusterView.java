/*
 * Overlay in the camera view that draws photo clusters as translucent circles with a balloon icon
 * and a label bitmap, and turns taps on them into photo selections. initialize must run before any
 * tap, because it creates the PhotoClusterer and stores the listener. Each setProjection asks the
 * clusterer to recompute for the new projection and the last drawn size. New marker lists arrive
 * through setClusters, which can redraw from any thread. onDraw records the canvas size and
 * rotates by the projection's roll offset around the horizon point.
 */
package eu.brisario.photomap.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.store2.ObjectStore;
import app.util.AppPreferences;

import eu.brisario.photomap.pro.R;

import app.db.ClusterDatabase;

import geometry.PointBounds;
import geometry.ProjectedPoint;

import media.MediaObject;

import java.util.ArrayList;
import java.util.List;

public class ARClusterView extends View {

    private final Paint paint = new Paint();
    /**
     * Fields read in onDraw and onTouchEvent are volatile, so values published by another thread
     * are seen there.
     */
    private volatile CameraProjection projection = null;
    private volatile PhotoClusterer clusterRenderer = null;
    private volatile List<ClusterMarker> clusters = new ArrayList<>(0);
    private PhotoSelectionListener clusterSelectionListener;
    /**
     * Zero until the first draw, so a projection set earlier is requested with a 0 by 0 size.
     */
    private volatile int viewWidth = 0;
    private volatile int viewHeight = 0;

    public ARClusterView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        initPaint();
    }

    private void initPaint() {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffff0000);
        paint.setAlpha(50);
    }

    void initialize(ObjectStore objectStore, ClusterDatabase clusterDatabase, PhotoSelectionListener clusterSelectionListener) {
        this.clusterSelectionListener = clusterSelectionListener;

        // A fifth of the shorter screen side; on a 1080 by 1920 display that is 216 px.
        final int MIN_CLUSTER_RADIUS_PIXELS = Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels) / 5;

        Bitmap markerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.balloon);

        // The balloon bitmap is wrapped as a nine-patch using its own chunk, so the clusterer can
        // stretch it.
        clusterRenderer = new PhotoClusterer(this, objectStore, clusterDatabase,
                new NinePatchDrawable(getResources(), new NinePatch(markerBitmap, markerBitmap.getNinePatchChunk(), null)),
                BitmapFactory.decodeResource(getResources(), R.drawable.photomap),
                MIN_CLUSTER_RADIUS_PIXELS,
                AppPreferences.isMilesUnits(PreferenceManager.getDefaultSharedPreferences(getContext())));
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        if (projection == null) {
            return;
        }

        viewWidth = canvas.getWidth();
        viewHeight = canvas.getHeight();

        final float centerY = projection.toScreenY(viewHeight);
        canvas.rotate(projection.getRollOffset(), viewWidth / 2.0f, centerY);

        // A local copy makes both loops draw the same list even if setClusters swaps it mid-draw.
        final List<ClusterMarker> clusters = this.clusters;
        // All circles are drawn first so every icon and label ends up on top of them.
        for (final ClusterMarker cluster : clusters) {
            PointBounds circle = cluster.cluster.getCircle();
            ProjectedPoint origin = circle.getCenter();
            canvas.drawCircle(origin.x, origin.y, circle.getRadius(), paint);
        }

        for (final ClusterMarker cluster : clusters) {
            ProjectedPoint origin = cluster.cluster.getCircle().getCenter();
            // The icon's bottom center sits on the cluster center, and the label is centered above
            // the icon with a 5 px gap.
            canvas.drawBitmap(cluster.iconBitmap, origin.x - cluster.iconBitmap.getWidth() * 0.5f, origin.y - cluster.iconBitmap.getHeight() * 1.0f, null);
            canvas.drawBitmap(cluster.labelBitmap, origin.x - cluster.labelBitmap.getWidth() * 0.5f, origin.y - 5 - (cluster.iconBitmap.getHeight() + cluster.labelBitmap.getHeight()) * 1.0f, null);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consuming ACTION_DOWN is needed to receive the matching ACTION_UP.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            List<ClusterMarker> markerInfoList = clusters;
            for (final ClusterMarker info : markerInfoList) {
                ProjectedPoint center = info.cluster.getCircle().getCenter();
                // The hit box is exactly the area where the icon is drawn.
                if (new Rect(Math.round(center.x - (info.iconBitmap.getWidth() /2.f)),
                        Math.round(center.y - info.iconBitmap.getHeight()),
                        Math.round(center.x + (info.iconBitmap.getWidth() /2.f)),
                        Math.round(center.y)).contains(Math.round(event.getX()), Math.round(event.getY()))) {
                    List<MediaObject> photos = clusterRenderer.getClusterPhotos(info.cluster);
                    clusterSelectionListener.onPhotosChosen(photos);
                    performClick();
                    // Skips the bounding-rect test so one icon tap reports this cluster only once;
                    // overlapping markers can each report.
                    continue;
                }

                if (info.cluster.getBoundingRect().contains(Math.round(event.getX()), Math.round(event.getY()))) {
                    List<MediaObject> photos = clusterRenderer.getClusterPhotos(info.cluster);
                    clusterSelectionListener.onPhotosChosen(photos);
                    performClick();
                }
            }

            return true;
        }

        return super.onTouchEvent(event);
    }

    void setClusters(List<ClusterMarker> clusters) {
        this.clusters = clusters;
        postInvalidate();
    }

    void setProjection(CameraProjection projection) {
        this.projection = projection;
        // Before initialize the projection is only stored, and the next draw uses it.
        if (clusterRenderer != null) {
            clusterRenderer.requestUpdate(projection, viewWidth, viewHeight);
        }
    }
}
