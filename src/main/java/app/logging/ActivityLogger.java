package app.logging;

import java.io.File;
import java.io.IOException;

import executor.ScanExecutor;

import scanner.FolderListener;

/**
 * What the media scan service offers the screens bound to it. The service hands itself out
 * through this interface (see ScanBinder).
 */
public interface ActivityLogger {

    /**
     * Queues a scan of one kind of location: 3 all, 5 local files, 6 content (SAF) folders,
     * 7 SMB, 8 Dropbox, 9 Google Drive, 10 OneDrive, 11 FTP.
     */
    void requestScan(int scanLocation);

    boolean isScanning();

    /**
     * Indexes one local file at once, for example a picture that was just taken or opened.
     */
    void logFile(File file) throws IOException;

    void indexVideo(String uri) throws IOException;

    void indexPhoto(String uri) throws IOException;

    void addListener(FolderListener listener);

    void removeListener(FolderListener listener);

    ScanExecutor getExecutor();
}
