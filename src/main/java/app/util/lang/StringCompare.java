package app.util.lang;

/**
 * Null-safe string comparison.
 */
public final class StringCompare {

    private StringCompare() {
    }

    /** True when both are null or both hold the same characters. */
    public static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
