/*
 * Keeps three string-keyed maps: a plain value per key, a set of link names per key and a set of
 * tags per key. Sets are created on first use, so the getters return null for keys never grouped
 * or tagged, and repeated names collapse into one.
 */
package app.drives;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LinkIndex {
    private final Map<String, String> values = new HashMap<>();
    private final Map<String, Set<String>> groups = new HashMap<>();
    private final Map<String, Set<String>> tags = new HashMap<>();

    void put(String key, String value) {
        this.values.put(key, value);
    }

    /**
     * Stores the value as put does; a null linkName records nothing in the group, so no empty set
     * is created.
     */
    void putLinked(String key, String value, String linkName) {
        this.values.put(key, value);
        if (linkName != null) {
            Set<String> linkedValues = this.groups.get(key);
            if (linkedValues == null) {
                linkedValues = new HashSet<>();
                this.groups.put(key, linkedValues);
            }
            linkedValues.add(linkName);
        }
    }

    void addTag(String key, String tag) {
        Set<String> linkTags = this.tags.get(key);
        if (linkTags == null) {
            linkTags = new HashSet<>();
            this.tags.put(key, linkTags);
        }
        linkTags.add(tag);
    }

    String get(String key) {
        return this.values.get(key);
    }

    Set<String> getGroup(String key) {
        return this.groups.get(key);
    }

    public Set<String> getTags(String key) {
        return this.tags.get(key);
    }
}
