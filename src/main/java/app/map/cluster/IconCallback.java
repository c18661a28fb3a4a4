/*
 * Takes one cluster's loaded preview and adds that cluster's marker. map records the first bitmap
 * for each item, and set marks items that already have a marker. Both are shared with the
 * MarkerAdder that later adds placeholders, so each item gets at most one marker, from here or
 * from that fallback.
 */
package app.map.cluster;

import android.graphics.Bitmap;

import app.loader.LoadCallback;
import media.MediaObject;

import java.util.Map;
import java.util.Set;

class IconCallback implements LoadCallback {
    final MarkerAdder markerAdder;
    final Map<MediaObject, Bitmap> map;
    final Set<MediaObject> set;
    final Map.Entry<Cluster, ItemLocation> entry;

    IconCallback(MarkerAdder markerAdder, Map<MediaObject, Bitmap> map, Set<MediaObject> set,
                 Map.Entry<Cluster, ItemLocation> entry) {
        this.markerAdder = markerAdder;
        this.map = map;
        this.set = set;
        this.entry = entry;
    }

    @Override
    public boolean isWanted(Object key) {
        return true;
    }

    @Override
    public void onLoaded(Object key, Object value, boolean first) {
        MediaObject item = (MediaObject) key;
        Bitmap b = (Bitmap) value;
        // Only the first result for an item counts down iconLatch; later loads of the same item
        // are ignored.
        if (map.put(item, b) == null) {
            if (set.add(item)) {
                markerAdder.manager.addClusterMarker(markerAdder.request.map, markerAdder.markerLatch,
                        markerAdder.handler, entry.getKey(), entry.getValue().position, b);
            }
            markerAdder.iconLatch.countDown();
        }
    }
}
