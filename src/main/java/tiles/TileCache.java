package tiles;

import cache.CacheStats;
import cache.FileCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The tiles of one tile provider kept on disk, least recently used first out once the cache grows
 * past its size. FileCache is not thread-safe, so every access goes through this object's lock.
 */
public class TileCache {

    private static final int MAX_ENTRIES = 10000;

    private final File directory;
    private long maxSize;
    private FileCache cache;

    TileCache(File directory, long maxSize) {
        this.directory = directory;
        this.maxSize = maxSize;
    }

    /** Opens the cache on first use; null when its directory cannot be made. */
    private FileCache open() {
        if (cache == null) {
            try {
                cache = new FileCache(directory, MAX_ENTRIES, maxSize);
            } catch (IOException | RuntimeException e) {
                // An unreadable cache directory starts over empty.
                deleteFiles(directory);
                try {
                    cache = new FileCache(directory, MAX_ENTRIES, maxSize);
                } catch (IOException | RuntimeException e2) {
                    return null;
                }
            }
        }
        return cache;
    }

    private static void deleteFiles(File directory) {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File f : files)
                f.delete();
        }
    }

    /** The stored tile, or null. */
    synchronized byte[] read(String key) {
        FileCache c = open();
        if (c == null)
            return null;
        try (InputStream in = c.openStream(key)) {
            if (in == null)
                return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /** True when the tile is missing or older than maxAge milliseconds. */
    synchronized boolean isExpired(String key, long maxAge) {
        FileCache c = open();
        return c == null || c.isExpired(key, maxAge);
    }

    synchronized void store(String key, byte[] data) {
        FileCache c = open();
        if (c == null)
            return;
        try {
            c.store(key, data);
        } catch (IOException e) {
            // A tile that cannot be kept is loaded again next time.
        }
    }

    /** The number and total size of the cached files, or null when they cannot be listed. */
    public synchronized CacheStats getStats() {
        FileCache c = open();
        return c == null ? null : c.calculateStats();
    }

    /** Deletes every cached tile. */
    public synchronized void clearCache() {
        FileCache c = open();
        if (c != null)
            c.clear();
    }

    /** Sets the largest size in bytes and drops the least recently used tiles beyond it. */
    public synchronized void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
        FileCache c = open();
        if (c != null)
            c.trimTo(maxSize);
    }
}
