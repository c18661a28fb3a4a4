/*
 * Exposes three integer resource identifiers as public compile-time constants for other code.
 */
package resourceIds;

public final class Type0CResourceIds {
    public static final int firstResourceId = 2131492895;

    public static final int secondResourceId = 2131492933;

    public static final int thirdResourceId = 2131492934;
}
