package resourceIds;

import eu.brisario.photomap.pro.R;

/**
 * Small icon of the Google Drive sign-in notification.
 */
public final class AppResources {
    public static final int resourceId = R.drawable.menu_google_drive;

    private AppResources() {
    }
}
