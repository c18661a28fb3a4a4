/*
 * Gives generated R.id values constant names, so screens refer to their views and menu items in
 * one place. Each field simply aliases one R.id entry.
 */
package res;

import eu.brisario.photomap.pro.R;

/**
 * View and menu ids of the folder picker, the media viewer and the scan details.
 */
public final class IdRes {
    public static final int FOLDER_LIST = R.id.folder_list;
    public static final int SELECT_FOLDER = R.id.menu_select_folder;
    public static final int NEW_FOLDER = R.id.menu_new_folder;
    public static final int NAV_ALL = R.id.menu_nav_all;
    public static final int NAV_FOLDER = R.id.menu_nav_folder;
    /**
     * From here on names are camelCase, unlike the upper-case constants above; both kinds hold
     * plain resource ids.
     */
    public static final int galleryView = R.id.gallery_view;
    public static final int mapFragment = R.id.gallery_map_fragment;
    public static final int leftPane = R.id.left_pane;
    /**
     * rightPane is bound to the gallery_map id, and leftPane to left_pane, so the names pair up
     * only here.
     */
    public static final int rightPane = R.id.gallery_map;
    public static final int dividerView = R.id.divider;
    public static final int captionView = R.id.caption_view;
    public static final int captionSaveButton = R.id.caption_save_button;
    public static final int videoButton = R.id.video_button;
    public static final int deleteButton = R.id.deleteButton;
    public static final int shareButton = R.id.share_button;
    public static final int details = R.id.details;

    private IdRes() {
    }
}
