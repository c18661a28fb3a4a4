/*
 * Holds three consecutive int constants that other code references by name.
 */
package app.resources;

public final class DimenIds {

    public static final int FIRST = 2131165281;
    public static final int SECOND = 2131165282;
    public static final int THIRD = 2131165283;
}
