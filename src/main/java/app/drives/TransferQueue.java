/*
 * Collects transfer records keyed by URI string, plus separate sets of names marked added or
 * removed; merge folds another queue in, and its records overwrite ones with the same key.
 */
package app.drives;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

class TransferQueue {
    private final Map<String, TransferRecord> entries = new HashMap<>();
    private final Collection<String> addedKeys = new HashSet<>();
    private final Collection<String> removedKeys = new HashSet<>();

    void add(TransferRecord transferRecord) {
        entries.put(transferRecord.getUri().toString(), transferRecord);
    }

    void merge(TransferQueue other) {
        entries.putAll(other.entries);
        addedKeys.addAll(other.addedKeys);
        removedKeys.addAll(other.removedKeys);
    }

    void markAdded(String name) {
        addedKeys.add(name);
    }

    void markRemoved(String name) {
        removedKeys.add(name);
    }

    /**
     * Returns the live removed-key set, and getEntries the live values view, so changes through
     * them affect this queue.
     */
    public Collection<String> getRemovedKeys() {
        return removedKeys;
    }

    public Collection<TransferRecord> getEntries() {
        return entries.values();
    }

    /**
     * Returns null when no record has that key.
     */
    public TransferRecord take(String key) {
        return entries.remove(key);
    }

    public boolean unmarkAdded(String key) {
        return addedKeys.remove(key);
    }
}
