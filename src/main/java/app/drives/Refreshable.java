/*
 * Declares a single no-argument refresh operation for implementing types.
 */
package app.drives;

public interface Refreshable {
    void refresh();
}
