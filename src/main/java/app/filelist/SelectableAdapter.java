package app.filelist;

import java.util.Collection;

import media.MediaObject;

/**
 * A list adapter whose media objects the user can select. The click listeners get the adapter
 * through this interface, so they can change the selection of the list they were called from.
 */
public interface SelectableAdapter {

    /** Returns false when the item was selected already. */
    boolean selectItem(MediaObject item);

    /** Returns false when the item was not selected. */
    boolean deselectItem(MediaObject item);

    boolean isSelected(MediaObject item);

    /** Selects every object of the list and redraws it. */
    void selectAll();

    /** Selects nothing and redraws the list. */
    void clearSelection();

    /** The live selection: changing it changes the adapter's selection. */
    Collection<MediaObject> getSelectedItems();

    /**
     * The sort mode of the list (0-1 by date, 2-3 by distance, 4-5 by name). An adapter that
     * shows its items in the order it was given answers 7, the mode that keeps the query order.
     */
    default int getSortMode() {
        return 7;
    }
}
