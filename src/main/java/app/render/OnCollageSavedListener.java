package app.render;

import java.io.File;

/**
 * Hears that the collage was written to the file.
 */
public interface OnCollageSavedListener {

    void onSaved(File file);
}
