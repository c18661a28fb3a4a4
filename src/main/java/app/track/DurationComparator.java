package app.track;

import java.util.Comparator;

public class DurationComparator implements Comparator<TrackGroup>
{
    /**
     * Sort TrackGroup by longest total duration first
     * @param left the first group
     * @param right the second group
     * @return negative, positive or zero, if the left was before the other item, or later or otherwise
     */
    public int compare(TrackGroup left, TrackGroup right)
    {
        // Arguments are swapped so longer durations sort first. Each call re-sums all segments of
        // both groups.
        return Long.valueOf(right.getDuration()).compareTo(left.getDuration());
    }
}
