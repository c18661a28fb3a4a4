package resourceIds;

import eu.brisario.photomap.pro.R;

/**
 * Colour ids of the collage screen.
 */
public final class ColorIds {
    public static final int actionBarBackground = R.color.action_bar_background;

    private ColorIds() {
    }
}
