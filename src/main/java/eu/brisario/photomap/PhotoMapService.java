package eu.brisario.photomap;

import android.content.Intent;
import android.preference.PreferenceManager;

import app.nodes.Account;
import app.util.AppPreferences;

import biz.pelterix.android.commons.service.ScanService;

import eu.brisario.photomap.diary.LookBackReminder;

import executor.ScanExecutor;

import java.io.IOException;

/**
 * The bound and started media-scan service of every screen: it keeps the store in step with the
 * scan paths and sources and rescans what the file operations change.
 */
public class PhotoMapService extends ScanService {

    /** The node that owns the objects scanned on this device. */
    static final Account DEVICE = new Account("device");

    /** The look-back alarm that SettingsFragment schedules starts the service with "lookback". */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "lookback".equals(intent.getAction()))
            new Thread(() -> LookBackReminder.show(this), "Look Back").start();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected boolean isNotificationEnabled() {
        return AppPreferences.isScanNotifications(PreferenceManager.getDefaultSharedPreferences(this));
    }

    @Override
    protected ScanExecutor createExecutor() {
        return new ScanExecutor(1, "PhotoMapService", DEVICE);
    }

    /** Indexes the photo at the uri, as the folder scan stores its photos. */
    public void scanPhoto(String uri) throws IOException {
        indexPhoto(uri);
    }

    /** Indexes the video at the uri, a file of several frames, as a video. */
    public void scanMultiPhoto(String uri) throws IOException {
        indexVideo(uri);
    }

    /**
     * Rescans one source: 5 files, 6 content, 7 SMB, 8 Dropbox, 9 Google Drive, 10 OneDrive, 11 FTP.
     */
    public void refreshSource(int source) {
        requestScan(source);
    }
}
