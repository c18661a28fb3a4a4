/*
 * Immutable data for one navigation drawer row: two icon resources, an optional title, its text
 * colour and a background resource.
 */
package eu.brisario.photomap;

import android.graphics.Color;

class DrawerItem {

    DrawerItem(int iconRes, int iconRes2, String title, int textColor, int background) {
        this.iconRes = iconRes;
        this.iconRes2 = iconRes2;
        this.title = title;
        this.textColor = textColor;
        this.backgroundRes = background;
    }

    /**
     * A null title makes NavigationAdapter give this row view type 2, unless its icon is the
     * tracker or world map.
     */
    DrawerItem(int iconRes, int iconRes2, int background) {
        this(iconRes, iconRes2, null, Color.BLACK, background);
    }

    final int iconRes;
    final int iconRes2;
    final String title;
    final int textColor;
    final int backgroundRes;
}
