/*
 * Gives R.string ids constant names for the collage screen, the rating prompt and the Google Drive
 * notification. Each field aliases one string resource.
 */
package resourceIds;

import eu.brisario.photomap.pro.R;

/**
 * String ids of the collage screen, the rating prompt and the Google Drive notification.
 */
public final class AppStrings {
    public static final int infoTitle = R.string.title_collage_info;
    public static final int infoMessage = R.string.message_collage_info;
    public static final int shareImage = R.string.title_share_image;
    public static final int exportFolder = R.string.export_folder;
    public static final int collageSaved = R.string.message_collage_saved;
    /**
     * The rating prompt's title and its three button labels: rate, later and no thanks.
     */
    public static final int promptTitle = R.string.title_rate_app;
    public static final int rateButton = R.string.title_rate;
    public static final int laterButton = R.string.title_later;
    public static final int neverButton = R.string.title_no_thanks;
    public static final int notificationText = R.string.message_google_drive_sign_in;

    private AppStrings() {
    }
}
