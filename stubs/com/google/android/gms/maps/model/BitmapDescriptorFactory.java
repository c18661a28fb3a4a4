// Stand-in for Google Maps (play-services-maps) BitmapDescriptorFactory, written for this
// project's build and Robolectric runs; Google Play services cannot run here.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Makes marker images. Hues are degrees on the colour wheel. */
public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0f;
    public static final float HUE_CYAN = 180f;
    public static final float HUE_VIOLET = 270f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(null, resourceId, Float.NaN);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null) {
            throw new NullPointerException("image must not be null");
        }
        // A copy, so the caller may recycle its bitmap while the marker is still shown.
        Bitmap.Config config = image.getConfig() != null ? image.getConfig() : Bitmap.Config.ARGB_8888;
        return new BitmapDescriptor(image.copy(config, false), 0, Float.NaN);
    }

    public static BitmapDescriptor defaultMarker() {
        return new BitmapDescriptor(null, 0, HUE_RED);
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        if (hue < 0f || hue >= 360f) {
            throw new IllegalArgumentException("hue must be in [0, 360): " + hue);
        }
        return new BitmapDescriptor(null, 0, hue);
    }
}
