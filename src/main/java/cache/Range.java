package cache;

/**
 * A run of bytes: start offset and length.
 */
public class Range {

    public final long start;
    public final long length;

    public Range(long start, long length) {
        this.start = start;
        this.length = length;
    }
}
