package res;

import eu.brisario.photomap.pro.R;

/**
 * Layout ids of the folder picker, the media viewer and the scan details.
 */
public final class LayoutRes {
    public static final int FOLDER_GRID_SCREEN = R.layout.activity_folder_picker;
    public static final int mapObject = R.layout.activity_map_object;
    public static final int scanDetails = R.layout.activity_scan_details;

    private LayoutRes() {
    }
}
