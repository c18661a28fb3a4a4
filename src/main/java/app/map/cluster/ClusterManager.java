/*
 * Groups the rows of a cluster cursor into screen-space clusters for the visible map area and
 * shows one image marker per cluster. requestClusters starts a run, or stores the newest request
 * as pending while a run is busy. startClustering scans the cursor, merges nearby points, and
 * picks a position and a representative item per cluster; a MarkerAdder thread then loads previews
 * and calls addClusterMarker, which draws each icon and posts the marker to a Handler. Each run
 * ends by taking the pending request under the busy lock and starting it, so requests made during
 * a run wait and only the newest is kept.
 */
package app.map.cluster;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;

import app.bitmap.BitmapUtils;
import cursors.ClusterCursor;
import app.db.ClusterDatabase;
import geometry.PointMath;
import geometry.ProjectedPoint;
import app.loader.BitmapLoader;
import app.range.IndexRange;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class ClusterManager {

    /**
     * Scaled once to iconSize; MarkerAdder uses it when an item's preview did not load in time.
     */
    final Bitmap placeholder;
    private final NinePatchDrawable background;
    private final Paint fillPaint, textPaint, badgePaint;
    /**
     * mergeDistance is the pixel distance under which a point joins a cluster or two clusters
     * merge.
     */
    private final int iconSize, mergeDistance;
    private final int paddingLeft, paddingRight, paddingTop, paddingBottom;
    private final int badgePadding, badgeOffset;
    public static int minClusterSize = 1;
    /**
     * startClustering compares each request's zoom with this value; a match only clears markers
     * and recycles bitmaps.
     */
    public static int lastZoom;
    /**
     * Icon bitmaps made by addClusterMarker, recycled and cleared at the start of the next
     * MarkerAdder run or by the recycler thread.
     */
    final List<Bitmap> bitmaps = new ArrayList<>();
    /**
     * Written on the Handler thread as markers are added and read through getCluster, so every
     * access locks this map.
     */
    private final Map<Marker, Cluster> markerClusters = new HashMap<>();
    /**
     * busy also serves as the lock for pending; it stays true from the start of a run until the
     * run finds no pending request to hand over.
     */
    final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Only the newest request made while busy is kept, because each new one overwrites the last.
     */
    ClusterRequest pending = null;

    ClusterManager(Context context, NinePatchDrawable background, Bitmap placeholder, int iconSize) {

        this.background = background;
        this.placeholder = BitmapUtils.scaleBitmapToFit(placeholder, iconSize, iconSize);
        this.iconSize = iconSize;

        // Sizes given in dp are turned into pixels as (int)(dp * density + 0.5f), that is rounded.
        // At density 2 the side and top padding is 4 + 3 = 7 px and the bottom padding 4 + 25 = 29
        // px.
        final float scale = context.getResources().getDisplayMetrics().density;
        this.paddingTop = this.paddingLeft = (int) (2f * scale + 0.5f) + 3;
        this.paddingRight = this.paddingLeft;
        this.paddingBottom = (int) (2f * scale + 0.5f) + 25;
        this.badgePadding = (int) (3f * scale + 0.5f);
        this.badgeOffset = (int) (1f * scale + 0.5f);

        // Example: iconSize 100 at density 2 gives 100 + 29 - 20 = 109 px.
        this.mergeDistance = this.iconSize + this.paddingBottom - (int) (10f * scale + 0.5f);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize((int) (16 * scale + 0.5f));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);

        badgePaint = new Paint();
        // Translucent dark red fill behind the count text.
        badgePaint.setColor(Color.argb(187, 153, 0, 0));
        badgePaint.setAntiAlias(true);
        badgePaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws the icon on the calling thread and posts only the addMarker call to handler.
     * markerLatch is counted down once the marker exists, so MarkerAdder's wait covers the map
     * calls too.
     */
    final void addClusterMarker(final GoogleMap map, final CountDownLatch markerLatch,
                                final Handler handler, final Cluster cluster, final LatLng position,
                                final Bitmap bitmap) {

        // Calculate dimensions.
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        // Fits the bitmap inside iconSize x iconSize and keeps its aspect ratio. A 200 x 100
        // bitmap with iconSize 100 gives factor 0.5 and 100 x 50, so with 7 px side and top
        // padding and 29 px bottom padding the frame is 114 x 86.
        double resizePercent = Math.min(iconSize / (double) width, iconSize / (double) height);
        width = (int) (resizePercent * width);
        height = (int) (resizePercent * height);
        int totalWidth = paddingLeft + width + paddingRight;
        int totalHeight = paddingTop + height + paddingBottom;

        // Draw background.
        Rect bgrect = new Rect(0, 0, totalWidth, totalHeight);
        // Pixel radius of the cluster's points, used to draw a translucent disc showing how spread
        // out it is; single items get no disc.
        final int minOptimalSize = (int) cluster.getBounds().getRadius();
        int bitmapHeight = totalHeight;
        if (cluster.size() > 1) {
            // Widen the bitmap to the disc's diameter and shift the frame so it stays centred
            // across.
            if (totalWidth < minOptimalSize * 2) {
                bgrect.offset((minOptimalSize * 2 - totalWidth) / 2, 0);
                totalWidth = minOptimalSize * 2;
            }
            // The frame's bottom edge goes on the disc centre. A frame shorter than the radius is
            // pushed down so its bottom is at y = r and the bitmap is 2r tall; otherwise the
            // bitmap reaches r below the frame. With r 40 and a frame height of 86 the bitmap is
            // 126 px tall.
            if (totalHeight < minOptimalSize) {
                bgrect.offset(0, minOptimalSize - totalHeight);
                bitmapHeight = minOptimalSize * 2;
            } else {
                bitmapHeight = totalHeight + minOptimalSize;
            }
        }
        Bitmap bmp = Bitmap.createBitmap(totalWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        // Draw the optimal size.
        if (cluster.size() > 1) {
            // The disc centre follows the same two cases, so it always sits on the frame's bottom
            // edge.
            if(minOptimalSize <= totalHeight) {
                canvas.drawCircle((float) totalWidth / (float) 2, totalHeight, minOptimalSize, fillPaint);
            } else {
                canvas.drawCircle((float) totalWidth / (float) 2, minOptimalSize, minOptimalSize, fillPaint);
            }
        }
        // The disc is drawn before the frame, so the frame covers it.
        background.setBounds(bgrect);
        background.draw(canvas);

        // Draw bitmap.
        canvas.drawBitmap(bitmap, null, new Rect(
                bgrect.left + paddingLeft, bgrect.top + paddingTop,
                bgrect.left + paddingLeft + width, bgrect.top + paddingTop + height), null);

        // Draw text.
        if (cluster.size() > 1) {
            String text = Integer.toString(cluster.size());
            Rect textRect = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), textRect);
            // The count badge is a rounded rectangle about as wide as the text plus 4 px on each
            // side. Its bottom lies badgeOffset below the image's bottom edge, and the text
            // baseline sits badgePadding above the badge bottom.
            canvas.drawRoundRect(new RectF(bgrect.exactCenterX() - textRect.exactCenterX() - 4f,
                            bgrect.top + paddingTop + height - textRect.height() - 2 * badgePadding + badgeOffset,
                            bgrect.exactCenterX() + textRect.exactCenterX() + 4f,
                            bgrect.top + paddingTop + height + badgeOffset),
                    4f, 4f, badgePaint);
            canvas.drawText(text, bgrect.exactCenterX(), bgrect.bottom - paddingBottom - badgePadding + badgeOffset, textPaint);
        }
        final MarkerOptions options = new MarkerOptions();
        if (cluster.size() == 1) {
            // A single item points at its position with the frame's bottom centre.
            options.anchor(0.5f, 1.0f);
        } else {
            // Anchors at the disc centre, because 1 - r / bitmapHeight equals frameBottom /
            // bitmapHeight. Example: 1 - 40 / 126 ≈ 0.68 ≈ 86 / 126, so the disc centre lands on
            // the cluster position.
            options.anchor(0.5f, 1.0f - cluster.getBounds().getRadius() / (float) bitmapHeight);
        }
        options.position(position);
        options.icon(BitmapDescriptorFactory.fromBitmap(bmp));
        options.draggable(true);
        // Recorded so that a later run can recycle it.
        bitmaps.add(bmp);
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (markerClusters) {
                    markerClusters.put(map.addMarker(options), cluster);
                }
                markerLatch.countDown();
            }
        });
    }

    /**
     * Called with busy already true. Each way out either starts the pending request itself or
     * leaves that to the recycler or MarkerAdder thread.
     */
    final void startClustering(final ClusterRequest request) {
        // Same zoom as last time: drop the markers and recycle their bitmaps.
        if (request.zoom == lastZoom) {
            clearMarkers();
            new Thread("Recycler") {
                // Created on the thread that calls startClustering, so the follow-up run is posted
                // back to that thread rather than run on the recycler.
                final Handler handler = new Handler();

                private void clusterAgain(ClusterRequest request) {
                    startClustering(request);
                }

                @Override
                public void run() {
                    for (Bitmap ic : bitmaps) {
                        ic.recycle();
                    }
                    bitmaps.clear();
                    ClusterRequest pending = null;
                    synchronized (busy) {
                        pending = ClusterManager.this.pending;
                        ClusterManager.this.pending = null;
                        busy.set(pending != null);
                    }
                    if (pending != null) {
                        final ClusterRequest cr = pending;
                        handler.post(new Runnable() {
                            public void run() {
                                clusterAgain(cr);
                            }
                        });
                    }
                }
            }.start();
            return;
        }
        // What is on the screen?
        final Projection projection = request.map.getProjection();
        final LatLngBounds bounds = projection.getVisibleRegion().latLngBounds;
        final Collection<Cluster> clusters = new ArrayList<Cluster>();
        // The database is released on both paths below, once the cursor is no longer read.
        final ClusterCursor cursor = (ClusterCursor) request.database.getCursor();
        // A closed cursor ends the run without new markers and starts the pending request, if
        // there is one, directly.
        if (cursor.isClosed()) {
            request.database.release();
            ClusterRequest next;
            synchronized (busy) {
                next = pending;
                pending = null;
                busy.set(next != null);
            }
            if (next != null) {
                startClustering(next);
            }
            return;
        }
        // When start > end the range wraps. Example: start 90 and end 10 over 100 rows scans 90–99
        // first, then sets start to 0 and loops once more for 0–10.
        IndexRange ir = cursor.getLongitudeRange(bounds.southwest.longitude, bounds.northeast.longitude);
        while (ir != null) {
            int index = ir.start, last = ir.end;
            if (index > last) {
                last = cursor.getCount() - 1;
                ir.start = 0;
            } else {
                ir = null;
            }
            Double prevLat = null, prevLng = null;
            // Kept across items so that repeated coordinates reuse the last screen point.
            Point point = null;
            for (; index <= last; index++) {
                cursor.moveToPosition(index);
                Double lat = cursor.getLatitude();
                // Normally lat must lie between south and north. If north is below south, only
                // latitudes strictly between the two are skipped. Rows without a latitude or
                // longitude are skipped.
                if (lat == null || (bounds.northeast.latitude >= bounds.southwest.latitude ? (lat > bounds.northeast.latitude || lat < bounds.southwest.latitude) : (lat > bounds.northeast.latitude && lat < bounds.southwest.latitude))) {
                    continue;
                }
                Double lng = cursor.getLongitude();
                if(lng == null) {
                    continue;
                }
                if (!lat.equals(prevLat) || !lng.equals(prevLng)) {
                    LatLng pos = new LatLng(lat, lng);
                    point = projection.toScreenLocation(pos);
                    prevLat = lat;
                    prevLng = lng;
                }
                boolean clustered = false;
                // The point joins the first cluster, in list order, whose rectangle centre is
                // within mergeDistance.
                for (Cluster cluster : clusters) {
                    double distance = PointMath.distance(cluster.getCenter(), new ProjectedPoint(point.x, point.y));
                    if (distance < mergeDistance) {
                        clustered = true;
                        // Rect.contains leaves out the right and bottom edges and is false for a
                        // zero-area rectangle, so a single-point cluster always takes the second
                        // branch. Once the rectangle has grown, mergeNearby folds in clusters
                        // whose centres now fall within mergeDistance.
                        if (cluster.rect.contains(point.x, point.y)) {
                            cluster.add(cursor.getPosition(), point.x, point.y);
                        } else {
                            cluster.add(cursor.getPosition(), point.x, point.y);
                            mergeNearby(clusters, cluster);
                        }
                        break;
                    }
                }
                if (!clustered) {
                    clusters.add(new Cluster(cursor.getPosition(), point.x, point.y));
                }
            }
        }
        // Pick a position and a representative item for each cluster.
        final Map<Cluster, ItemLocation> finCoords = new HashMap<Cluster, ItemLocation>(clusters.size());
        for (Cluster cluster : clusters) {
            // The marker position is the centre of the points' bounds, turned back into a LatLng
            // through the same projection.
            final ProjectedPoint cpt = cluster.getBounds().getCenter();
            final List<Integer> ids = cluster.getIds();
            final int size = ids.size();
            // The middle cursor position stands for the whole cluster, for example index 2 of 5
            // ids. The cursor must still be open here, which is why release comes after this loop.
            cursor.moveToPosition(ids.get(size / 2));
            finCoords.put(cluster, new ItemLocation(projection.fromScreenLocation(new Point((int) cpt.x, (int) cpt.y)), cursor.getMediaObject()));
        }
        request.database.release();

        // The disc colour follows the map type: translucent blue over none, normal and terrain
        // maps, and a more opaque yellow otherwise. setAlpha comes after setColor because setColor
        // replaces the alpha with the colour's own.
        switch (request.map.getMapType()) {
            case GoogleMap.MAP_TYPE_NONE:
            case GoogleMap.MAP_TYPE_NORMAL:
            case GoogleMap.MAP_TYPE_TERRAIN:
                fillPaint.setColor(Color.BLUE);
                fillPaint.setAlpha(50);
                break;
            default:
                fillPaint.setColor(Color.YELLOW);
                fillPaint.setAlpha(100);
                break;
        }
        // Draw markers...
        clearMarkers();
        // MarkerAdder creates its Handler here on the calling thread, so markers are added on this
        // thread's looper.
        new MarkerAdder(this, "Marker Adder", finCoords, request).start();
    }

    /**
     * Absorbs the first other cluster whose centre lies within mergeDistance of this one, then
     * recurses with the grown rectangle until none is near.
     */
    private void mergeNearby(Collection<Cluster> clusters, Cluster cluster) {
        final ProjectedPoint center = cluster.getCenter();
        for (Iterator<Cluster> iterator = clusters.iterator(); iterator.hasNext(); ) {
            Cluster other = iterator.next();
            if (PointMath.distance(other.getCenter(), center) < mergeDistance) {
                if (other != cluster) {
                    cluster.merge(other);
                    iterator.remove();
                    mergeNearby(clusters, cluster);
                    // Breaking out is needed because the recursive call may remove from the same
                    // collection, which would make this iterator invalid.
                    break;
                }
            }
        }
    }

    /**
     * Null arguments are ignored. startClustering runs inside the busy lock, so a request from
     * another thread waits until the scan and the MarkerAdder launch return.
     */
    public void requestClusters(GoogleMap map, BitmapLoader source, ClusterDatabase database, int zoomLevel) {
        if (map == null || source == null || database == null) {
            return;
        }
        synchronized (busy) {
            if (busy.get()) {
                pending = new ClusterRequest(map, source, database, zoomLevel);
            } else {
                pending = null;
                busy.set(true);
                startClustering(new ClusterRequest(map, source, database, zoomLevel));
            }
        }
    }

    Cluster getCluster(Marker marker) {
        synchronized (markerClusters) {
            // Null for markers removed by clearMarkers or not placed by this manager.
            return markerClusters.get(marker);
        }
    }

    void clearMarkers() {
        synchronized (markerClusters) {
            for (Marker marker : markerClusters.keySet()) {
                marker.remove();
            }
            markerClusters.clear();
        }
    }
}
