package dialogs;

import android.net.Uri;

import media.MediaObject;

import java.util.Collection;

/**
 * The screen that hosts the gallery's dialogs: CaptionDialogFragment hands it the edited caption
 * and DeleteObjectDialog the confirmed deletion; the screen then runs the file operation.
 */
public interface CaptionSaveHost {

    /**
     * Writes the caption into the file at the uri.
     */
    void showCaptionSaveDialog(Uri uri, String caption);

    /**
     * Deletes the objects' files.
     */
    void onDelete(Collection<MediaObject> objects);
}
