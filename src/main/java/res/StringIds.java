/*
 * Gives R.string ids constant names, grouped by screen, so dialogs, notifications and the scan
 * details look up their texts through one class. Each field aliases exactly one string resource.
 */
package res;

import eu.brisario.photomap.pro.R;

/**
 * String ids of the folder picker, the media viewer, the video player and the media scan.
 */
public final class StringIds {
    public static final int NEW_FOLDER_TITLE = R.string.title_new_folder;
    public static final int NEW_FOLDER_MESSAGE = R.string.message_new_folder;
    public static final int markerTitle = R.string.title_marker;
    /**
     * The confirm-save title and message go together with positiveButton below, whose label is the
     * title_save string.
     */
    public static final int confirmSaveTitle = R.string.title_save_geo_position;
    public static final int confirmSaveMessage = R.string.message_save_geo_position;
    public static final int positiveButton = R.string.title_save;
    public static final int shareTitle = R.string.title_share;
    public static final int noDate = R.string.message_no_date;
    public static final int noCaption = R.string.message_no_caption;
    public static final int shareVia = R.string.title_share_via;
    public static final int untitled = R.string.title_untitled;
    /**
     * channelName is the media scan's notification channel name; the next strings title and fill
     * the scan details.
     */
    public static final int channelName = R.string.channel_media_scan;
    public static final int detailsTitle = R.string.title_scan_details;
    public static final int items = R.string.part_items;
    /**
     * Status texts for a scan that is still running and one that has finished.
     */
    public static final int runningStatus = R.string.status_running;
    public static final int finishedStatus = R.string.status_finished;
    /**
     * One title per scan kind: file, content, SMB and FTP.
     */
    public static final int fileScanTitle = R.string.title_file_scan;
    public static final int contentScanTitle = R.string.title_content_scan;
    public static final int smbScanTitle = R.string.title_smb_scan;
    public static final int ftpScanTitle = R.string.title_ftp_scan;

    private StringIds() {
    }
}
