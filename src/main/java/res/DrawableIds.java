/*
 * Gives notification icon drawables constant names, so scan notification code refers to them by
 * role.
 */
package res;

import eu.brisario.photomap.pro.R;

/**
 * Notification icons of the media scan.
 */
public final class DrawableIds {
    public static final int iconOk = R.drawable.notification_refresh;
    public static final int iconWarning = R.drawable.notification_warning;
    public static final int actionIcon = R.drawable.notification_details;

    private DrawableIds() {
    }
}
