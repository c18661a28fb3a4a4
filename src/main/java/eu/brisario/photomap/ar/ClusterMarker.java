/*
 * Immutable pairing of a cluster with the icon and label bitmaps that are drawn for it and
 * hit-tested on touch.
 */
package eu.brisario.photomap.ar;

import android.graphics.Bitmap;

class ClusterMarker {
    final Bitmap iconBitmap;
    final PhotoCluster cluster;
    final Bitmap labelBitmap;

    ClusterMarker(Bitmap iconBitmap, PhotoCluster cluster, Bitmap labelBitmap) {
        this.iconBitmap = iconBitmap;
        this.cluster = cluster;
        this.labelBitmap = labelBitmap;
    }
}
