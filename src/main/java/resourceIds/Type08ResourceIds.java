/*
 * Exposes one integer resource identifier, which the compiler inlines wherever it is used.
 */
package resourceIds;

public final class Type08ResourceIds {
    public static final int resourceId = 2131231224;
}
