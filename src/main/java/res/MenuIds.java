package res;

import eu.brisario.photomap.pro.R;

/**
 * Menu ids of the folder picker and the video player.
 */
public final class MenuIds {
    public static final int FOLDER_PICKER = R.menu.activity_folder_picker;
    public static final int videoPlayer = R.menu.activity_video_player;

    private MenuIds() {
    }
}
