/*
 * Holds one clustering request's inputs: map, preview source, cursor database and zoom.
 * ClusterManager keeps the newest waiting one as pending.
 */
package app.map.cluster;

import app.db.ClusterDatabase;
import app.loader.BitmapLoader;

import com.google.android.gms.maps.GoogleMap;

class ClusterRequest {
    final GoogleMap map;
    final BitmapLoader source;
    final ClusterDatabase database;
    final int zoom;

    ClusterRequest(GoogleMap map, BitmapLoader source, ClusterDatabase database,
                   int zoom) {
        this.map = map;
        this.source = source;
        this.database = database;
        this.zoom = zoom;
    }

}
