/*
 * Holds one parsed track: its name and description, either of which may be null, and the points of
 * all its segments, kept in the list the parser passed in.
 */
package gpx;

import java.util.List;

/**
 * Represents a track from a GPX file.
 */
public class Track {
    private final String description;
    private final String name;
    private final List<gpx.TrackPoint> points;

    Track(final String name, final String description, final List<TrackPoint> points) {
        this.name = name;
        this.description = description;
        this.points = points;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public List<TrackPoint> getPoints() {
        return points;
    }
}
