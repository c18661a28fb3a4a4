package lock;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * One read/write lock per key (a file name): exclusive for writers, shared for readers. A lock
 * is released by the thread that took it.
 */
public class FileLocks<K> {

    private final Map<K, ReentrantReadWriteLock> locks = new HashMap<>();

    private ReentrantReadWriteLock lockFor(K key) {
        synchronized (locks) {
            ReentrantReadWriteLock lock = locks.get(key);
            if (lock == null) {
                lock = new ReentrantReadWriteLock();
                locks.put(key, lock);
            }
            return lock;
        }
    }

    /**
     * Waits for the exclusive lock of the key.
     */
    public void lock(K key) throws InterruptedException {
        lockFor(key).writeLock().lockInterruptibly();
    }

    /**
     * Takes the exclusive lock only when it is free at once.
     */
    public boolean tryLock(K key) {
        return lockFor(key).writeLock().tryLock();
    }

    public void unlock(K key) {
        lockFor(key).writeLock().unlock();
    }

    /**
     * Waits for a shared lock of the key; readers do not block each other.
     */
    public void lockShared(K key) throws InterruptedException {
        lockFor(key).readLock().lockInterruptibly();
    }

    public void unlockShared(K key) {
        lockFor(key).readLock().unlock();
    }
}
