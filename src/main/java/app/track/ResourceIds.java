/*
 * Exposes fixed integer resource identifiers as named constants for use across the package.
 */
package app.track;

public final class ResourceIds {
    public final static int permissionTitleResId = 2131755249;
    public final static int loggingTitleResId = 2131755271;
    public final static int notNowResId = 2131755345;
    public final static int passiveResId = 2131755353;
}
