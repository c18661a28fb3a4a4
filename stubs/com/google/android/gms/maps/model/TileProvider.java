// Stand-in for Google Maps (play-services-maps) TileProvider, written for this project's build
// and Robolectric runs; Google Play services cannot run here.
package com.google.android.gms.maps.model;

/**
 * Gives the tile image at x, y and zoom (x and y count from the north-west corner of the world).
 * Called on a background thread; null means "try later", NO_TILE means "there is none".
 */
public interface TileProvider {
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
