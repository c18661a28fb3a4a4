/*
 * Holds the arguments of one map update so that the update can be queued or posted as a Runnable.
 * run passes every field unchanged to MapUpdateThread.runMapUpdate, which does all the work,
 * including whatever it does with doneLatch.
 */
package eu.brisario.photomap;

import com.google.android.gms.maps.MapFragment;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.dranovio.settings.PhotoMarkers;
import app.dranovio.settings.TrackSet;

public final class MapLoadTask implements Runnable {
    public final MapUpdateThread owner;
    public final MapFragment mapFragment;
    public final boolean forceReload;
    public final TrackSet camera;
    /**
     * A raw List, handed through without any check on the element type.
     */
    public final List photos;
    public final boolean showMarkers;
    public final PhotoMarkers style;
    public final boolean fitBounds;
    public final CountDownLatch doneLatch;

    public MapLoadTask(MapUpdateThread owner, MapFragment mapFragment, boolean forceReload, TrackSet camera, List photos, boolean showMarkers, PhotoMarkers style, boolean fitBounds, CountDownLatch doneLatch) {
        this.owner = owner;
        this.mapFragment = mapFragment;
        this.forceReload = forceReload;
        this.camera = camera;
        this.photos = photos;
        this.showMarkers = showMarkers;
        this.style = style;
        this.fitBounds = fitBounds;
        this.doneLatch = doneLatch;
    }

    /**
     * Every field is final, so running the same task again repeats the same update with the same
     * arguments.
     */
    @Override
    public final void run() {
        MapUpdateThread.runMapUpdate(owner, mapFragment, forceReload, camera, photos, showMarkers, style, fitBounds, doneLatch);
    }
}
