package resourceIds;

import eu.brisario.photomap.pro.R;

/**
 * Options menu of the collage screen.
 */
public final class MenuIds {
    public static final int collage = R.menu.activity_collage;

    private MenuIds() {
    }
}
