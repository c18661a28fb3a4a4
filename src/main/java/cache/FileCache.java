/*
 * Keeps a directory of cached byte arrays, one file per key, named by a positive integer that this
 * map stores as the key's value. Access ordering plus removeEldestEntry makes it
 * least-recently-used: store writes the file, then put may evict the eldest entry and delete its
 * file. The map is serialized to cache.dat after each store, eviction and trim. The constructor
 * reloads that index and deletes files it does not list. currentSize tracks the bytes on disk so
 * that eviction and trimTo can compare it with maxSize.
 */
package cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Simple LRU file cache. Does not support concurrency.
 */
public class FileCache extends LinkedHashMap<Object, Integer> {

    /**
     * Cache directory.
     */
    private final File directory;

    /**
     * Maximum number of entries in this cache.
     */
    private final int maxEntries;

    /**
     * Maximum size of this cache.
     */
    private long maxSize;

    /**
     * Cache index.
     */
    private final File indexFile;

    /**
     * Current size of the cache.
     */
    private long currentSize;

    /**
     * Constructor.
     * <p>
     * Cache directory is created if necessary. When an index exists, files that are
     * not listed in it are deleted.
     * @param directory    cache directory
     * @param maxEntries   maximum number of entries
     * @param maxSize      maximum cache size
     * @throws IOException when directory is not a directory
     */
    public FileCache(File directory, int maxEntries, long maxSize) throws IOException {
        // Passing true selects access order, so each get or put moves the key to the end and
        // iteration starts at the least recently used entry.
        super(maxEntries, 0.75F, true);
        this.directory = directory;
        this.maxEntries = maxEntries;
        this.maxSize = maxSize;

        if (!directory.exists())
            directory.mkdirs();

        if (!directory.isDirectory())
            throw new IOException("Cache directory is not a directory.");

        // With no index on disk, loading and the orphan sweep below are skipped, so any files
        // already present stay and are not counted in currentSize.
        this.indexFile = new File(directory, "cache.dat");
        if (!indexFile.exists())
            return;

        try {
            loadIndex();
        } catch (Exception e) {
            e.printStackTrace();
            // An unreadable index wipes the whole directory and map rather than keeping a partial
            // state.
            clear();
        }

        final File[] files = directory.listFiles();
        if (files == null)
            return;

        for (final File f : files) {
            if (f.getName().equals("cache.dat"))
                continue;

            // Apart from cache.dat, files are expected to carry the decimal names that store
            // assigns; one listed in the index is counted, any other is deleted.
            if (!containsValue(Integer.parseInt(f.getName())))
                f.delete();
            else
                currentSize += f.length();
        }
    }

    private void loadIndex() throws Exception {
        try (final ObjectInputStream in = new ObjectInputStream(new FileInputStream(indexFile))) {
            // putAll re-inserts in the saved iteration order, so the recency order written by
            // saveIndex survives a restart.
            putAll((LinkedHashMap) in.readObject());
        }
    }

    private void saveIndex() throws IOException {
        try (final ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(indexFile))) {
            // A plain copy is written, so only the key-to-number entries in their current order go
            // into the file, without this subclass's fields.
            out.writeObject(new LinkedHashMap<>(this));
        }
    }

    public void store(Object key, byte[] value) throws IOException {
        // Removing first means put below adds the key as the newest entry; an existing file is
        // reused under the same number after its old size is subtracted.
        Integer i = remove(key);
        File f;
        if (i != null) {
            f = new File(directory, i.toString());
            currentSize -= f.length();
            f.delete();
        } else {
            // pick the first file number not used by another entry
            for (i = 1; i < Integer.MAX_VALUE; i++) {
                if (!containsValue(i))
                    break;
            }
            f = new File(directory, i.toString());
        }

        try (final OutputStream out = new FileOutputStream(f)) {
            out.write(value);
        }

        // put may trigger removeEldestEntry, which can delete the least recently used file before
        // this value's length is added below.
        put(key, i);
        currentSize += value.length;

        try {
            saveIndex();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public CacheStats calculateStats() {
        final File[] files = directory.listFiles();
        if (files == null)
            return null;

        long fileCount = 0;
        long totalBytes = 0;
        for (final File f : files) {
            if (f.getName().equals("cache.dat"))
                continue;

            fileCount++;
            totalBytes += f.length();
        }

        // Resynchronizes currentSize with what is actually on disk, including files the map may
        // not list.
        currentSize = totalBytes;
        return new CacheStats(fileCount, totalBytes);
    }

    public boolean isExpired(String path, long refresh) {
        final Integer i = get(path);
        boolean expired = true;
        if (i != null) {
            final File f = new File(directory, i.toString());
            final long delta = System.currentTimeMillis() - f.lastModified();
            // A negative delta (file time in the future) counts as expired; with refresh 60000, a
            // file written 30000 ms ago is fresh, and one written 60000 ms ago is expired.
            expired = (delta < 0 || delta >= refresh);
        }
        return expired;
    }

    @Override
    public void clear() {
        super.clear();
        // Every file in the directory is then deleted, including any the map did not list.
        indexFile.delete();
        currentSize = 0;

        final File[] files = directory.listFiles();
        if (files == null)
            return;

        for (File f : files)
            f.delete();
    }

    public InputStream openStream(Object key) throws FileNotFoundException {
        // get also marks the key as most recently used; a null return means the key is not cached.
        final Integer i = get(key);
        if (i != null)
            return new FileInputStream(new File(directory, i.toString()));

        return null;
    }

    public void trimTo(long maxSize) {
        this.maxSize = maxSize;
        currentSize = 0;

        // Walks from least to most recently used and keeps each file that still fits; with maxSize
        // 100 and files of 60, 50 and 30 bytes, it keeps 60, drops 50 (110 > 100) and keeps 30
        // (total 90).
        final Iterator<Map.Entry<Object, Integer>> iter = this.entrySet().iterator();
        while (iter.hasNext()) {
            final Map.Entry<Object, Integer> e = iter.next();
            final File f = new File(directory, e.getValue().toString());
            long len = f.length();
            if (currentSize + len <= maxSize) {
                currentSize += len;
            } else {
                iter.remove();
                f.delete();
            }
        }

        try {
            saveIndex();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<Object, Integer> eldest) {
        // Called by LinkedHashMap after each insertion, so at most one eldest entry is evicted per
        // put.
        if (size() > maxEntries || currentSize > maxSize) {
            final File f = new File(directory, eldest.getValue().toString());
            currentSize -= f.length();
            f.delete();

            try {
                saveIndex();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return true;
        } else {
            return false;
        }
    }

}
