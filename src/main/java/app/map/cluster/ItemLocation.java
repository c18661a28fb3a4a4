/*
 * Pairs a cluster's map position with the media item whose preview becomes its icon.
 */
package app.map.cluster;

import media.MediaObject;

import com.google.android.gms.maps.model.LatLng;

public class ItemLocation {

    public LatLng position;
    public MediaObject item;

    public ItemLocation(LatLng position, MediaObject item) {
        this.position = position;
        this.item = item;
    }
}
