/*
 * Orders track points by ascending timestamp, returning -1, 0 or 1, so equal times compare as
 * equal.
 */
package app.track;

import java.util.Comparator;

public class TimeComparator implements Comparator<TrackPoint> {

    @Override
    public int compare(TrackPoint lhs, TrackPoint rhs) {
        if (lhs.getTime() < rhs.getTime()) {
            return -1;
        } else if (lhs.getTime() > rhs.getTime()) {
            return 1;
        } else {
            return 0;
        }
    }
}
