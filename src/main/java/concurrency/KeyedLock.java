package concurrency;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

/**
 * One lock per key. A lock is not owned by a thread: it may be released by another thread than
 * the one that took it (an FTP stream is opened on one thread and may be closed on another), and
 * it is not reentrant, so a thread that locks the same key twice waits for itself.
 */
public class KeyedLock<K> {

    private final Map<K, Semaphore> locks = new ConcurrentHashMap<>();

    private Semaphore get(K key) {
        return locks.computeIfAbsent(key, k -> new Semaphore(1, true));
    }

    /**
     * Waits until the key is free and takes it.
     */
    public void lock(K key) throws InterruptedException {
        get(key).acquire();
    }

    /**
     * Frees the key. Must follow exactly one lock(key).
     */
    public void unlock(K key) {
        get(key).release();
    }
}
