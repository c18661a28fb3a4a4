package eu.brisario.photomap;

import android.preference.PreferenceManager;

import app.nodes.Account;
import app.util.AppPreferences;

import biz.pelterix.android.commons.service.ScanService;

import executor.ScanExecutor;

import java.io.IOException;

/**
 * The bound and started media-scan service of every screen: it keeps the store in step with the
 * scan paths and sources and rescans what the file operations change.
 */
public class PhotoMapService extends ScanService {

    /** The node that owns the objects scanned on this device. */
    static final Account DEVICE = new Account("device");

    @Override
    protected boolean isNotificationEnabled() {
        return AppPreferences.isScanNotifications(PreferenceManager.getDefaultSharedPreferences(this));
    }

    @Override
    protected ScanExecutor createExecutor() {
        return new ScanExecutor(1, "PhotoMapService", DEVICE);
    }

    /** Indexes the photo at the uri. */
    public void scanPhoto(String uri) throws IOException {
        addUri(uri);
    }

    /** Indexes the video at the uri, a file of several frames. */
    public void scanMultiPhoto(String uri) throws IOException {
        addUri(uri);
    }

    /**
     * Rescans one source: 5 files, 6 content, 7 SMB, 8 Dropbox, 9 Google Drive, 10 OneDrive, 11 FTP.
     */
    public void refreshSource(int source) {
        requestScan(source);
    }
}
