package app.loader;

/**
 * Receives the previews that a BitmapLoader loads in the background. Both methods may run on a
 * loader thread.
 */
public interface LoadCallback {

    /**
     * Asked before and during a load; false drops the request, since nobody waits for the item any
     * more.
     */
    boolean isWanted(Object item);

    /**
     * Delivers the bitmap for item. isFinal is false for a copy from the cache that a fresh load
     * may follow, and true for a load that has finished.
     */
    void onLoaded(Object item, Object bitmap, boolean isFinal);
}
