// Stand-in for Google Maps (play-services-maps) BitmapDescriptor, written for this project's build
// and Robolectric runs; Google Play services cannot run here.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;

/**
 * A marker image: a bitmap, a drawable resource, or the default pin in a hue. The bitmap is made
 * when the map first draws it.
 */
public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;
    private final float hue;
    private Bitmap cached;

    BitmapDescriptor(Bitmap bitmap, int resourceId, float hue) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
        this.hue = hue;
    }

    /** The drawable resource id, or 0 when the image is a bitmap or a default pin. */
    public int getResourceId() {
        return resourceId;
    }

    /** The pin hue in degrees, or NaN when the image is a bitmap or a resource. */
    public float getHue() {
        return hue;
    }

    /** The image as a bitmap; a resource that cannot be read gives the default pin. */
    public synchronized Bitmap getBitmap(Resources res) {
        if (bitmap != null) {
            return bitmap;
        }
        if (cached == null) {
            if (resourceId != 0) {
                cached = fromResource(res, resourceId);
            }
            if (cached == null) {
                cached = pin(res, Float.isNaN(hue) ? BitmapDescriptorFactory.HUE_RED : hue);
            }
        }
        return cached;
    }

    private static Bitmap fromResource(Resources res, int id) {
        try {
            Bitmap b = BitmapFactory.decodeResource(res, id);
            if (b != null) {
                return b;
            }
            // Shape and vector drawables are drawn at their own size, or 24 dp when they have none.
            Drawable d = res.getDrawable(id, null);
            int fallback = Math.round(24 * res.getDisplayMetrics().density);
            int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : fallback;
            int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : fallback;
            Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            d.setBounds(0, 0, w, h);
            d.draw(new Canvas(out));
            return out;
        } catch (Resources.NotFoundException | IllegalArgumentException e) {
            return null;
        }
    }

    /** A round-headed pin pointing down, 22 x 36 dp. */
    private static Bitmap pin(Resources res, float hue) {
        float density = res.getDisplayMetrics().density;
        int w = Math.max(1, Math.round(22 * density));
        int h = Math.max(1, Math.round(36 * density));
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.HSVToColor(new float[] {hue, 0.85f, 0.9f}));
        float r = w / 2f;
        Path path = new Path();
        path.moveTo(0, r);
        path.lineTo(r, h);
        path.lineTo(w, r);
        path.close();
        canvas.drawPath(path, paint);
        canvas.drawCircle(r, r, r, paint);
        paint.setColor(Color.argb(160, 0, 0, 0));
        canvas.drawCircle(r, r, r / 3f, paint);
        return out;
    }
}
