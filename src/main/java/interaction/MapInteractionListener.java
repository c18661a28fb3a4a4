package interaction;

/**
 * A screen that shows the media objects of a folder and lets the user act on them: the folder
 * grids and the gallery. The file operations they start report back through
 * app.files.FileOperationHost, the gallery's confirmed deletion through dialogs.CaptionSaveHost
 * and a grid's selection through selection.ActionModeHost, so this type declares nothing of its
 * own.
 */
public interface MapInteractionListener {
}
