package app.render;

import android.location.Location;

import java.util.List;

/**
 * The map cell (type 0) with the track of the given positions.
 */
public class LocationContent implements Content, FolderGraph {

    private final List<Location> locations;

    public LocationContent(final List<Location> locations) {
        this.locations = locations;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public List<Location> getLocations() {
        return locations;
    }
}
