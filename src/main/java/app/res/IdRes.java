/*
 * Copies R.id values of the list rows and the map screen into named constants, so callers depend
 * on these names rather than on R.
 */
package app.res;

import eu.brisario.photomap.pro.R;

/**
 * View ids of the folder and media list rows and of the map screen.
 */
public final class IdRes {
    public static final int thumbnail = R.id.thumbnail;
    public static final int title = R.id.title;
    public static final int count = R.id.count;
    public static final int newCount = R.id.new_count;
    /**
     * Named differently from its resource id R.id.checked, so a search for checkOverlay will not
     * find the layout view.
     */
    public static final int checkOverlay = R.id.checked;
    public static final int pinBadge = R.id.pin_badge;
    public static final int syncIcon = R.id.sync_icon;
    public static final int sortValue = R.id.sort_value;
    public static final int date = R.id.date;
    public static final int time = R.id.time;
    public static final int details = R.id.details;
    public static final int distance = R.id.distance;
    public static final int smbIcon = R.id.smb_icon;
    public static final int contentIcon = R.id.content_icon;
    public static final int dropboxIcon = R.id.dropbox_icon;
    public static final int gdriveIcon = R.id.gdrive_icon;
    /**
     * Alias of gdriveIcon, just as oneDriveIcon is an alias of onedriveIcon: each pair holds the
     * same view id.
     */
    public static final int driveIcon = R.id.gdrive_icon;
    public static final int onedriveIcon = R.id.onedrive_icon;
    public static final int oneDriveIcon = R.id.onedrive_icon;
    public static final int ftpIcon = R.id.ftp_icon;
    public static final int map = R.id.map;

    private IdRes() {
    }
}
