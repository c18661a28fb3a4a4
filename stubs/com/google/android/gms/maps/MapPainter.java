// Part of the stand-in for Google Maps (play-services-maps), written for this project's build and
// Robolectric runs; Google Play services cannot run here. Not a class of the real library.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Draws a GoogleMap: a plain background in the map type's colour, the tile overlays (tiles are
 * fetched from their providers on a background thread and cached), circles, polylines, markers and
 * the my-location dot, all placed through the map's Projection.
 */
final class MapPainter {
    private static final double EARTH_RADIUS = 6378137.0;
    private static final int TILE_CACHE_SIZE = 128;
    private static final Object NO_TILE = new Object();

    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Map<String, Object> tiles = new LinkedHashMap<String, Object>(32, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
            return size() > TILE_CACHE_SIZE;
        }
    };
    private final Set<String> pending = new HashSet<>();
    private ExecutorService loader;

    MapPainter(GoogleMap map) {
        this.map = map;
    }

    void draw(Canvas canvas, int width, int height, Resources res) {
        CameraPosition camera = map.getCameraPosition();
        Projection projection = new Projection(camera.target, camera.zoom, camera.bearing, width,
                height, map.getPaddingArray(), res.getDisplayMetrics().density);
        // Here the base map is only a flat colour for each map type, while the real library draws
        // map imagery under the overlays.
        canvas.drawColor(background(map.getMapType()));

        List<TileOverlay> overlays = new ArrayList<>(map.tileOverlayList());
        Collections.sort(overlays, Comparator.comparingDouble(TileOverlay::getZIndex));
        // Each tile overlay is drawn whether or not it is visible, and at full opacity, while the
        // real library skips hidden overlays and applies their transparency.
        for (TileOverlay overlay : overlays) {
            drawTiles(canvas, overlay, camera, projection, width, height);
        }

        paint.setStyle(Paint.Style.STROKE);
        // Circles are drawn in list order, above every tile overlay, even when hidden, while the
        // real library leaves invisible circles out and layers them by z-index.
        for (Circle circle : map.circleList()) {
            Point c = projection.toScreenLocation(circle.getCenter());
            double metersPerPixel = Math.cos(Math.toRadians(circle.getCenter().latitude))
                    * 2 * Math.PI * EARTH_RADIUS / projection.worldSize();
            float radius = (float) (circle.getRadius() / metersPerPixel);
            if (Color.alpha(circle.getFillColor()) != 0) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(circle.getFillColor());
                canvas.drawCircle(c.x, c.y, radius, paint);
                paint.setStyle(Paint.Style.STROKE);
            }
            paint.setColor(circle.getStrokeColor());
            paint.setStrokeWidth(circle.getStrokeWidth());
            canvas.drawCircle(c.x, c.y, radius, paint);
        }

        List<Polyline> lines = new ArrayList<>(map.polylineList());
        Collections.sort(lines, Comparator.comparingDouble(Polyline::getZIndex));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        for (Polyline line : lines) {
            if (!line.isVisible() || line.getPoints().size() < 2) {
                continue;
            }
            Path path = new Path();
            boolean first = true;
            // Points are joined by straight lines on screen, with the geodesic setting and stroke
            // pattern ignored, while the real library follows great circles for geodesic lines and
            // draws their patterns.
            for (LatLng point : line.getPoints()) {
                Point p = projection.toScreenLocation(point);
                if (first) {
                    path.moveTo(p.x, p.y);
                    first = false;
                } else {
                    path.lineTo(p.x, p.y);
                }
            }
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            canvas.drawPath(path, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        // Hidden markers are still drawn here, and their alpha, rotation and flat settings are
        // ignored, all of which the real library applies.
        for (Marker marker : sortedMarkers()) {
            Bitmap icon = marker.getIcon().getBitmap(res);
            RectF rect = iconRect(marker, icon, projection);
            canvas.drawBitmap(icon, null, rect, paint);
        }

        // Only a fixed-size dot is drawn for the device's location, with no accuracy circle around
        // it as in the real library.
        if (map.isMyLocationShown()) {
            LatLng here = new LatLng(map.getMyLocation().getLatitude(), map.getMyLocation().getLongitude());
            Point p = projection.toScreenLocation(here);
            float r = 7 * res.getDisplayMetrics().density;
            paint.setColor(Color.WHITE);
            canvas.drawCircle(p.x, p.y, r * 1.3f, paint);
            paint.setColor(Color.rgb(66, 133, 244));
            canvas.drawCircle(p.x, p.y, r, paint);
        }
    }

    /** The topmost marker whose image covers the pixel, or null. */
    Marker markerAt(int x, int y, Resources res) {
        int[] size = map.viewSize();
        CameraPosition camera = map.getCameraPosition();
        Projection projection = new Projection(camera.target, camera.zoom, camera.bearing, size[0],
                size[1], map.getPaddingArray(), res.getDisplayMetrics().density);
        List<Marker> markers = sortedMarkers();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (iconRect(marker, marker.getIcon().getBitmap(res), projection).contains(x, y)) {
                return marker;
            }
        }
        return null;
    }

    private List<Marker> sortedMarkers() {
        List<Marker> markers = new ArrayList<>(map.markerList());
        Collections.sort(markers, Comparator.comparingDouble(Marker::getZIndex));
        return markers;
    }

    private static RectF iconRect(Marker marker, Bitmap icon, Projection projection) {
        Point p = projection.toScreenLocation(marker.getPosition());
        float left = p.x - marker.getAnchorU() * icon.getWidth();
        float top = p.y - marker.getAnchorV() * icon.getHeight();
        return new RectF(left, top, left + icon.getWidth(), top + icon.getHeight());
    }

    private static int background(int mapType) {
        switch (mapType) {
            case GoogleMap.MAP_TYPE_NORMAL:
                return Color.rgb(242, 239, 233);
            case GoogleMap.MAP_TYPE_SATELLITE:
            case GoogleMap.MAP_TYPE_HYBRID:
                return Color.rgb(46, 59, 47);
            case GoogleMap.MAP_TYPE_TERRAIN:
                return Color.rgb(232, 228, 208);
            default:
                return Color.rgb(235, 235, 235);
        }
    }

    /** Tiles at the whole zoom level nearest the camera's, scaled to the camera's zoom. */
    private void drawTiles(Canvas canvas, TileOverlay overlay, CameraPosition camera,
            Projection projection, int width, int height) {
        int z = Math.max(0, Math.min(22, Math.round(camera.zoom)));
        int n = 1 << z;
        double world = projection.worldSize();
        double tilePx = world / n;
        double cx = Projection.mercatorX(camera.target.longitude) * world;
        double cy = Projection.mercatorY(camera.target.latitude) * world;
        double reach = Math.hypot(width, height);
        int minX = (int) Math.floor((cx - reach) / tilePx);
        int maxX = (int) Math.floor((cx + reach) / tilePx);
        int minY = Math.max(0, (int) Math.floor((cy - reach) / tilePx));
        int maxY = Math.min(n - 1, (int) Math.floor((cy + reach) / tilePx));
        if ((long) (maxX - minX + 1) * (maxY - minY + 1) > 400) {
            return;
        }
        int save = canvas.save();
        canvas.rotate(-camera.bearing, (float) projection.centerX(), (float) projection.centerY());
        for (int ty = minY; ty <= maxY; ty++) {
            for (int tx = minX; tx <= maxX; tx++) {
                Bitmap bitmap = tile(overlay, Math.floorMod(tx, n), ty, z);
                if (bitmap == null) {
                    continue;
                }
                float left = (float) (projection.centerX() + tx * tilePx - cx);
                float top = (float) (projection.centerY() + ty * tilePx - cy);
                canvas.drawBitmap(bitmap, null,
                        new RectF(left, top, (float) (left + tilePx), (float) (top + tilePx)), null);
            }
        }
        canvas.restoreToCount(save);
    }

    /** The cached tile, or null while it loads or when there is none. */
    private Bitmap tile(TileOverlay overlay, int x, int y, int z) {
        final String key = System.identityHashCode(overlay) + "/" + z + "/" + x + "/" + y;
        synchronized (tiles) {
            Object cached = tiles.get(key);
            if (cached != null) {
                return cached instanceof Bitmap ? (Bitmap) cached : null;
            }
            if (!pending.add(key)) {
                return null;
            }
            if (loader == null) {
                loader = Executors.newSingleThreadExecutor(r -> {
                    Thread t = new Thread(r, "map tiles");
                    t.setDaemon(true);
                    return t;
                });
            }
        }
        final TileProvider provider = overlay.getTileProvider();
        loader.execute(() -> {
            Object result = null;
            try {
                Tile tile = provider.getTile(x, y, z);
                if (tile == TileProvider.NO_TILE || (tile != null && tile.data == null)) {
                    result = NO_TILE;
                } else if (tile != null) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
                    result = bitmap != null ? bitmap : NO_TILE;
                }
            } catch (RuntimeException e) {
                result = null;
            }
            synchronized (tiles) {
                pending.remove(key);
                if (result != null) {
                    tiles.put(key, result);
                }
            }
            if (result instanceof Bitmap) {
                map.invalidate();
            }
        });
        return null;
    }
}
