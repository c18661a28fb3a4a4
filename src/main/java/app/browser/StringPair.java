/*
 * Serializable pair of two nullable strings that compares equal by content, so it can serve as a
 * key.
 */
package app.browser;

import java.io.Serializable;

public class StringPair implements Serializable {
    private String first;
    private String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getFirst() { return first; }
    public String getSecond() { return second; }

    @Override
    public boolean equals(Object that) {
        if (this == that) return true;
        if (that == null || StringPair.class != that.getClass()) return false;
        StringPair other = (StringPair) that;
        // Null-safe comparison: two null firsts count as equal, while a null and a non-null first
        // do not.
        if (first != null ? !first.equals(other.first) : other.first != null) return false;
        return second != null ? second.equals(other.second) : other.second == null;
    }

    @Override
    public int hashCode() {
        int result = (first != null ? first.hashCode() : 0);
        // Combines the two parts with 31 as the multiplier; for example, first "a" (hash 97) with
        // a null second gives 31 * 97 + 0 = 3007.
        result = (31 * result) + (second != null ? second.hashCode() : 0);
        return result;
    }
}
