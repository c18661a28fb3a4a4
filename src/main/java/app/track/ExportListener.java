package app.track;

/**
 * Interface for reporting the result of an export
 */
public interface ExportListener
{
    /**
     * Called on the export thread, at most once of the two per export.
     */
    void onSuccess();
    void onError(Exception ex);
}
