/*
 * Background thread that turns a clustering result into markers. It recycles the previous run's
 * icon bitmaps, asks for one preview per cluster and waits up to two seconds for them. Clusters
 * still without a marker then get their bitmap or the placeholder. Finally it waits until the
 * Handler has added each marker before starting any pending request.
 */
package app.map.cluster;

import android.graphics.Bitmap;
import android.os.Handler;

import app.loader.LoadCallback;
import media.MediaObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class MarkerAdder extends Thread {
    /**
     * Created along with this thread object, so it posts to the looper of the thread that built
     * the adder, not to this thread.
     */
    final Handler handler = new Handler();
    final Map<Cluster, ItemLocation> clusters;
    final CountDownLatch iconLatch, markerLatch;
    final ClusterRequest request;
    final ClusterManager manager;

    MarkerAdder(ClusterManager manager, String name, Map<Cluster, ItemLocation> clusters,
                ClusterRequest request) {
        super(name);
        this.manager = manager;
        this.clusters = clusters;
        this.request = request;
        // Both latches count one per cluster: iconLatch per first-loaded preview, markerLatch per
        // marker added on the Handler thread.
        this.iconLatch = new CountDownLatch(clusters.size());
        this.markerLatch = new CountDownLatch(clusters.size());
    }

    private void clusterAgain(ClusterRequest request) {
        manager.startClustering(request);
    }

    @Override
    public void run() {
        for (Bitmap ic : manager.bitmaps) {
            ic.recycle();
        }
        manager.bitmaps.clear();
        // First get images, with regulation...
        final Map<MediaObject, Bitmap> map = new ConcurrentHashMap<MediaObject, Bitmap>();
        final Set<MediaObject> set = Collections.synchronizedSet(new HashSet<MediaObject>());
        LoadCallback lb = null;
        for (Map.Entry<Cluster, ItemLocation> coord : clusters.entrySet()) {
            lb = new IconCallback(this, map, set, coord);
            request.source.loadPreviewAsync(coord.getValue().item, lb);
        }
        try {
            // Returns after two seconds even if some previews are missing; an interrupt here is
            // ignored and the fallback loop below still runs.
            iconLatch.await(2000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }
        for (Map.Entry<Cluster, ItemLocation> coord : clusters.entrySet()) {
            // set.add fails for items whose marker IconCallback has already added. It equally
            // stops a preview that arrives later from adding a second marker.
            if (set.add(coord.getValue().item)) {
                Bitmap b = map.get(coord.getValue().item);
                if (b == null) {
                    b = manager.placeholder;
                }
                manager.addClusterMarker(request.map, markerLatch, handler,
                        coord.getKey(), coord.getValue().position, b);
            }
        }
        try {
            markerLatch.await();
        } catch (InterruptedException e) {
            // The thread ends with the interrupt flag set again and skips the hand-over below.
            Thread.currentThread().interrupt();
            return;
        }
        ClusterRequest temp = null;
        // Takes the pending request and keeps busy true only if there is one, then posts that
        // request to the Handler thread.
        synchronized (manager.busy) {
            temp = manager.pending;
            manager.pending = null;
            manager.busy.set(temp != null);
        }
        if (temp != null) {
            final ClusterRequest cr = temp;
            handler.post(new Runnable() {
                public void run() {
                    clusterAgain(cr);
                }
            });
        }
    }
}
