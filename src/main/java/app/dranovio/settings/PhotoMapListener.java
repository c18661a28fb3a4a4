package app.dranovio.settings;

/**
 * The map screen as the delete dialog of its position list sees it.
 */
public interface PhotoMapListener {

    /** Deletes the positions selected in the list from the log and from the list. */
    void deleteSelectedPositions();
}
