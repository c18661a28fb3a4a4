package app.files;

import android.net.Uri;

/**
 * The activity that shows a FileOperationDialogFragment. The dialog tells it, by the operation
 * code (1 copy, 2 move, 3 delete, 4 caption, 5 geo position, 6 rename, 7 create folder,
 * 8 orientation), when the operation has finished or the user cancelled it.
 */
public interface FileOperationHost {

    /**
     * Copy (1), move (2) or delete (3) of several objects has finished.
     */
    void onObjectsChanged(int operation);

    /**
     * Caption (4), geo position (5), rename (6) or orientation (8) of the file at the uri has
     * finished.
     */
    void onObjectChanged(int operation, Uri uri);

    /**
     * A folder (7) has been created.
     */
    void onFolderCreated(int operation);

    /**
     * The user pressed Cancel; the service stops before its next object.
     */
    void onOperationCancelled(int operation);
}
