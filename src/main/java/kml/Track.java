/*
 * Holds the points of one parsed track; the package-private constructor keeps creation inside the
 * kml package.
 */
package kml;

import java.util.List;

public class Track {
    private final List<TrackPoint> points;

    Track(List<TrackPoint> points) {
        this.points = points;
    }

    public List<TrackPoint> getPoints() {
        return points;
    }
}
