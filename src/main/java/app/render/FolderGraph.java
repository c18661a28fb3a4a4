package app.render;

import android.location.Location;

import java.util.List;

/**
 * The positions a map cell draws as a track; null or empty when there is no track.
 */
public interface FolderGraph {

    List<Location> getLocations();
}
