package app.time;

import java.io.Serializable;

/**
 * A span of time in epoch milliseconds. Both ends are inclusive, so a day that starts at t is
 * [t, t + 86399999].
 */
public class TimeRange implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long start;
    private final long end;

    public TimeRange(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    /** The track screens use this name for getStart. */
    public long getStartTime() {
        return start;
    }

    /** The trip screens use these names for getStart and getEnd. */
    public long getStartMillis() {
        return start;
    }

    public long getEndMillis() {
        return end;
    }

    /**
     * The length in milliseconds, end minus start.
     */
    public long getDuration() {
        return end - start;
    }

    public boolean contains(long time) {
        return time >= start && time <= end;
    }

    /**
     * True when the other range lies wholly inside this one.
     */
    public boolean contains(TimeRange other) {
        return other.start >= start && other.end <= end;
    }

    /**
     * True when the two ranges share at least one millisecond.
     */
    public boolean overlaps(TimeRange other) {
        return other.start <= end && other.end >= start;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TimeRange))
            return false;
        TimeRange other = (TimeRange) o;
        return start == other.start && end == other.end;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(start) * 31 + Long.hashCode(end);
    }

    @Override
    public String toString() {
        return start + ".." + end;
    }
}
