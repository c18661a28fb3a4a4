package app.store2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class RetryThrottle {

    private final Map<String, Long> lastAttempt = new HashMap<>();
    private final Set<String> blocked = new HashSet<>();
    private final long intervalNanos;

    RetryThrottle(long intervalNanos) {
        this.intervalNanos = intervalNanos;
    }

    /**
     * A key never marked is allowed. After markFailure it is refused until intervalNanos pass,
     * then allowed once, then blocked until the next markFailure or markSuccess.
     */
    synchronized boolean canTry(String key) {
        if (blocked.contains(key)) {
            return false;
        }
        Long attempt = lastAttempt.get(key);
        if (attempt == null) {
            return true;
        }
        // After the interval one more attempt is allowed until the next mark.
        if (System.nanoTime() - attempt.longValue() > intervalNanos) {
            blocked.add(key);
            return true;
        }
        return false;
    }

    synchronized void markFailure(String key) {
        lastAttempt.put(key, System.nanoTime());
        blocked.remove(key);
    }

    synchronized void markSuccess(String key) {
        lastAttempt.remove(key);
        blocked.remove(key);
    }
}
