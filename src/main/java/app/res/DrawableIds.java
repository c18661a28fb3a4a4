package app.res;

import eu.brisario.photomap.pro.R;

/**
 * Drawable ids of the folder browser and the map markers.
 */
public final class DrawableIds {
    public static final int folder = R.drawable.object_folder_dir;
    public static final int marker_frame = R.drawable.marker_frame;

    private DrawableIds() {
    }
}
