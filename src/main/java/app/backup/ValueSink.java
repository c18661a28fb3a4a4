/*
 * Declares one callback taking a string key and a Serializable value.
 */
package app.backup;

import java.io.Serializable;

public interface ValueSink {
    void put(String key, Serializable value);
}
