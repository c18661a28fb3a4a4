/*
 * Gives R.id values constant names, so collage screen code finds its views and menu items in one
 * place.
 */
package resourceIds;

import eu.brisario.photomap.pro.R;

/**
 * View and menu item ids of the collage screen.
 */
public final class ViewIds {
    public static final int collageContainer = R.id.collage_container;
    public static final int mapFrame = R.id.map_frame;
    public static final int menuButton = R.id.menu_button;
    public static final int randomTemplateButton = R.id.random_template_button;
    public static final int templateList = R.id.template_list;
    /**
     * These two are options menu items; the constants above are views.
     */
    public static final int saveItem = R.id.menu_save;
    public static final int shareItem = R.id.menu_share;

    private ViewIds() {
    }
}
