package app.folders;

import android.net.Uri;

/**
 * A screen that runs the folder operations its dialogs ask for.
 */
public interface FolderOperationListener {

    /**
     * The user chose a new name for the folder at the uri.
     */
    void onFolderRenamed(Uri folderUri, String newName);
}
