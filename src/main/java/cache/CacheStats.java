/*
 * Immutable value pairing a file count with a byte total, as produced by a cache directory scan.
 */
package cache;

public class CacheStats {
    final long fileCount;
    final long totalBytes;

    public CacheStats(long fileCount, long totalBytes) {
        this.fileCount = fileCount;
        this.totalBytes = totalBytes;
    }

    public long getFileCount() {
        return fileCount;
    }

    public long getTotalBytes() {
        return totalBytes;
    }
}
