/*
 * Synchronized cache of folder lists by integer key, valid for one flag value and, in the zone
 * methods, for one time zone. Storing with a different flag, or through putForZone with a
 * different zone, empties the cache first, so entries never mix flag values. get ignores the zone.
 * getForZone returns null until putForZone has stored a matching zone, since the zone starts as
 * null.
 */
package app.store2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import folder.FolderItem;

class FolderListCache {

    private final Map<Integer, List<FolderItem>> listsByKey = new HashMap<>();
    private boolean flag = false;
    private TimeZone zone = null;

    synchronized void clear() {
        listsByKey.clear();
    }

    synchronized List<FolderItem> get(int key, boolean flagActive) {
        if (this.flag != flagActive) {
            return null;
        }
        return listsByKey.get(key);
    }

    synchronized List<FolderItem> getForZone(int key, boolean flagActive, TimeZone tz) {
        if (this.flag != flagActive || !tz.equals(this.zone)) {
            return null;
        }
        return listsByKey.get(key);
    }

    /**
     * A flag change drops every list, including ones stored through putForZone.
     */
    synchronized void put(int key, boolean flagActive, List<FolderItem> value) {
        if (this.flag != flagActive) {
            this.flag = flagActive;
            listsByKey.clear();
        }
        listsByKey.put(key, value);
    }

    synchronized void putForZone(int key, boolean flagActive, TimeZone tz, List<FolderItem> value) {
        if (this.flag != flagActive) {
            this.flag = flagActive;
            listsByKey.clear();
        }
        if (this.zone == null || !this.zone.equals(tz)) {
            this.zone = tz;
            listsByKey.clear();
        }
        listsByKey.put(key, value);
    }
}
