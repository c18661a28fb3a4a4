package app.locks;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * One read-write lock per key, made on first use and dropped when no thread holds or waits for it.
 * A read lock is refused at once while the key is being written, so a reader never waits for a
 * writer. A writer waits for the readers of its key to finish.
 */
public class ReadWriteLocks<T> {

    private static class Entry {
        final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        int users = 0;
    }

    private final Map<T, Entry> locks = new HashMap<>();

    private synchronized Entry acquire(T key) {
        Entry entry = locks.get(key);
        if (entry == null) {
            entry = new Entry();
            locks.put(key, entry);
        }
        entry.users++;
        return entry;
    }

    private synchronized void release(T key, Entry entry) {
        entry.users--;
        if (entry.users == 0 && locks.get(key) == entry) {
            locks.remove(key);
        }
    }

    private synchronized Entry find(T key) {
        return locks.get(key);
    }

    /**
     * Returns false while the key is write-locked.
     */
    public boolean lockRead(T key) {
        Entry entry = acquire(key);
        if (entry.lock.readLock().tryLock()) {
            return true;
        }
        release(key, entry);
        return false;
    }

    /**
     * Returns false when this thread holds no read lock on the key.
     */
    public boolean unlockRead(T key) {
        Entry entry = find(key);
        if (entry == null) {
            return false;
        }
        try {
            entry.lock.readLock().unlock();
        } catch (IllegalMonitorStateException e) {
            return false;
        }
        release(key, entry);
        return true;
    }

    /**
     * Waits until no other thread reads or writes the key. Returns false when the wait is
     * interrupted.
     */
    public boolean lockWrite(T key) {
        Entry entry = acquire(key);
        try {
            entry.lock.writeLock().lockInterruptibly();
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            release(key, entry);
            return false;
        }
    }

    /**
     * Returns false when this thread does not hold the write lock of the key.
     */
    public boolean unlockWrite(T key) {
        Entry entry = find(key);
        if (entry == null || !entry.lock.isWriteLockedByCurrentThread()) {
            return false;
        }
        entry.lock.writeLock().unlock();
        release(key, entry);
        return true;
    }
}
