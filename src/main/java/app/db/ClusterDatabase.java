package app.db;

import java.util.concurrent.locks.ReentrantLock;

import cursor.MediaCursor;

/**
 * Holds the cursor that the map, the clusterer and the route share, and lets it be swapped while
 * they run. Each user takes the cursor with acquireCursor and gives it back with releaseCursor on
 * the same thread; a swap or close waits until no one holds it. Users check isClosed, since the
 * cursor may have been closed meanwhile.
 */
public class ClusterDatabase {
    private final ReentrantLock lock = new ReentrantLock();
    private MediaCursor cursor;

    public ClusterDatabase(MediaCursor cursor) {
        this.cursor = cursor;
    }

    public MediaCursor acquireCursor() {
        lock.lock();
        return cursor;
    }

    public void releaseCursor() {
        lock.unlock();
    }

    /** The clusterer names acquireCursor and releaseCursor so. */
    public MediaCursor getCursor() {
        return acquireCursor();
    }

    public void release() {
        releaseCursor();
    }

    /**
     * Puts in a new cursor and closes the old one.
     */
    public void swapCursor(MediaCursor newCursor) {
        MediaCursor old;
        lock.lock();
        try {
            old = cursor;
            cursor = newCursor;
        } finally {
            lock.unlock();
        }
        if (old != null && old != newCursor)
            old.close();
    }

    /** Other screens name swapCursor so. */
    public void setCursor(MediaCursor newCursor) {
        swapCursor(newCursor);
    }

    public void updateCursor(MediaCursor newCursor) {
        swapCursor(newCursor);
    }

    public void close() {
        lock.lock();
        try {
            if (cursor != null)
                cursor.close();
        } finally {
            lock.unlock();
        }
    }
}
