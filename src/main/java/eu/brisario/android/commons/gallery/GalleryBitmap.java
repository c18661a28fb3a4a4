/*
 * Keeps one page image's zoom factor and vertical offset on top of a ScaledImageDrawer and draws
 * it at a given horizontal position. Zoom and shiftY only change state; each draw then centres an
 * image shorter than the canvas, or clamps a taller one so it covers the full height.
 */
package eu.brisario.android.commons.gallery;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import app.bitmap.ScaledImageDrawer;

import java.io.IOException;

class GalleryBitmap {
    private double scale = 1;
    private int offsetY = 0;
    private final ScaledImageDrawer imageSource;
    private boolean centerOnNextDraw;

    GalleryBitmap(View view, Uri pageUri, Bitmap largeBitmap, int sampleMode) throws IOException {
        imageSource = new ScaledImageDrawer(view, pageUri, largeBitmap, sampleMode);
        // Mode 2 makes the first draw of a taller-than-canvas image centre it once.
        centerOnNextDraw = sampleMode == 2;
    }

    private int fittedHeight(int cw, int ch) {
        // Adding 0.5 rounds to nearest: 1.5 × 301 = 451.5 gives 452.
        return (int) (scale * imageSource.getScaledHeight(cw, ch) + 0.5);
    }

    void shiftY(int dy) {
        offsetY += dy;
    }

    int draw(Canvas canvas, int posX) {
        int fh = fittedHeight(canvas.getWidth(), canvas.getHeight());
        if (centerOnNextDraw && fh > canvas.getHeight()) {
            centerOnNextDraw = false;
            offsetY = (canvas.getHeight() - fh) / 2;
        }
        // With canvas height 1000 and fh 1500 the offset stays within -500..0.
        if (fh <= canvas.getHeight()) {
            offsetY = (canvas.getHeight() - fh) / 2;
        } else if (offsetY > 0) {
            offsetY = 0;
        } else if (offsetY < canvas.getHeight() - fh) {
            offsetY = canvas.getHeight() - fh;
        }
        return imageSource.draw(canvas, posX, offsetY, scale);
    }

    public int getExifOrientation() {
        return imageSource.getOrientation();
    }

    double getScale() {
        return scale;
    }

    int fittedWidth(int cw, int ch) {
        return (int) (scale * imageSource.getScaledWidth(cw, ch) + 0.5);
    }

    int getOffsetY() {
        return offsetY;
    }

    void release() {
        imageSource.cancel();
    }

    void zoom(double factor) {
        scale *= factor;
    }
}
