package app.range;

/**
 * A run of cursor positions, both ends inclusive. A start past the end means the run wraps: from
 * start to the last row, then from row 0 to end.
 */
public class IndexRange {
    public int start;
    public int end;

    public IndexRange(int start, int end) {
        this.start = start;
        this.end = end;
    }
}
