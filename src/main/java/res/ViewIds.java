/*
 * Aliases four R.id menu item ids as constants, so video player menu handling can compare clicked
 * item ids against them.
 */
package res;

import eu.brisario.photomap.pro.R;

/**
 * Menu item ids of the video player.
 */
public final class ViewIds {
    public static final int rotate = R.id.menu_rotate;
    public static final int share = R.id.menu_share;
    public static final int copyOptions = R.id.menu_copy_options;
    public static final int copyWholeFileFirst = R.id.menu_copy_whole_file_first;

    private ViewIds() {
    }
}
