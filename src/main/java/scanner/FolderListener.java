package scanner;

/**
 * Hears the phases of the scan service, so that folder lists can be reloaded. All calls come from
 * the service's worker threads.
 */
public interface FolderListener {

    /**
     * A scan has started to add new objects.
     */
    void onFolderUpdated();

    /**
     * A scan has finished.
     */
    void onFolderScanned();

    /**
     * Reverse geocoding after a scan has finished, so place names may have changed.
     */
    void onFolderReady();
}
