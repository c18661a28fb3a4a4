package cache;

import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps which byte runs of a file are filled, merging touching runs. Safe for one writer and
 * concurrent readers.
 */
public class RangeTracker {

    /** Filled runs: start offset to end offset (exclusive), none touching another. */
    private final TreeMap<Long, Long> filled = new TreeMap<>();

    public synchronized void markFilled(long start, long length) {
        long end = start + length;
        Map.Entry<Long, Long> before = filled.floorEntry(start);
        if (before != null && before.getValue() >= start) {
            start = before.getKey();
            end = Math.max(end, before.getValue());
        }
        Map.Entry<Long, Long> after = filled.ceilingEntry(start);
        while (after != null && after.getKey() <= end) {
            end = Math.max(end, after.getValue());
            filled.remove(after.getKey());
            after = filled.ceilingEntry(start);
        }
        filled.put(start, end);
    }

    /**
     * @return the number of filled bytes from offset on without a gap, 0 when offset is not filled
     */
    public synchronized long availableFrom(long offset) {
        Map.Entry<Long, Long> run = filled.floorEntry(offset);
        return run != null && run.getValue() > offset ? run.getValue() - offset : 0;
    }

    /**
     * @return the first gap at or after offset, up to the next filled run (open-ended when none)
     */
    public synchronized Range nextMissing(long offset) {
        Map.Entry<Long, Long> run = filled.floorEntry(offset);
        long start = run != null && run.getValue() > offset ? run.getValue() : offset;
        Long next = filled.higherKey(start);
        return new Range(start, next == null ? Long.MAX_VALUE - start : next - start);
    }
}
