package drives;

import android.net.Uri;

/**
 * Hears the progress of one MultiSourceScanner scan, in the order the scanner reports it: onStart,
 * the items found and stored, the three storing phases, then onFinish.
 */
public interface ScanListener {

    void onStart();

    void onError(Uri uri, String message);

    void onItemFound();

    /**
     * @param added true for an item stored as new, false for a stored item refreshed
     */
    void onProgress(boolean added);

    void onSkipped();

    void onObjectRemoved();

    /** The new items are stored. */
    void onParentsResolved();

    /** The refreshed items are stored. */
    void onBatchStored();

    /** The folder tree is stored. */
    void onFoldersSaved();

    void onFinish();
}
