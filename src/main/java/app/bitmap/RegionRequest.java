/*
 * Pairs a region rectangle with the sample size it is decoded at.
 */
package app.bitmap;

import android.graphics.Rect;

class RegionRequest {

    final Rect rect;
    final int sampleSize;
    
    RegionRequest(Rect rect, int sampleSize) {
        this.rect = rect;
        this.sampleSize = sampleSize;
    }
}
