/*
 * Shows the file-operation dialog for copying, moving, deleting, removing geo positions or
 * renaming a folder. Each method builds a FileOperationDialogFragment from one of three factories,
 * passing a numeric operation code. The factory also gets either the objects and a destination
 * directory, the objects alone, or a tree URI and old name. The dialog is then shown
 * non-cancelable under its own fragment tag.
 */
package app.util;

import app.backup.FileOperationDialogFragment;
import media.MediaObject;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.net.Uri;

import java.util.Collection;

public class ObjectDialogs {
    /**
     * Copy and move differ only in the operation code and the tag.
     */
    public static void showCopyDialog(FragmentManager fm, Collection<MediaObject> objects, String dir) {
        DialogFragment fragment = FileOperationDialogFragment.newDestinationOperation(
                objects,
                1,
                dir);
        // Being non-cancelable means back presses and outside taps cannot dismiss the dialog;
        // every dialog in this class is set up the same way.
        fragment.setCancelable(false);
        fragment.show(fm, "Copy Objects Dialog");
    }

    public static void showDeleteDialog(FragmentManager fm, Collection<MediaObject> objects) {
        DialogFragment fragment = FileOperationDialogFragment.newObjectsOperation(
                objects,
                3);
        fragment.setCancelable(false);
        fragment.show(fm, "Delete Objects Dialog");
    }

    public static void showMoveDialog(FragmentManager fm, Collection<MediaObject> objects, String dir) {
        DialogFragment fragment = FileOperationDialogFragment.newDestinationOperation(
                objects,
                2,
                dir);
        fragment.setCancelable(false);
        fragment.show(fm, "Move Objects Dialog");
    }

    public static void showRemoveGeoDialog(FragmentManager fm, Collection<MediaObject> objects) {
        DialogFragment fragment = FileOperationDialogFragment.newObjectsOperation(objects, 5);
        fragment.setCancelable(false);
        fragment.show(fm, "Remove Geo Positions Dialog");
    }

    public static void showFolderRenameDialog(FragmentManager fm, Uri treeUri, String oldName) {
        DialogFragment fragment = FileOperationDialogFragment.newRenameOperation(6, treeUri, oldName);
        fragment.setCancelable(false);
        fragment.show(fm, "Folder Rename Dialog");
    }
}
