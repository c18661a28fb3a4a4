package selection;

import android.view.ActionMode;
import android.view.MenuItem;

import media.MediaObject;

import java.util.Collection;

/**
 * The screen whose list runs a selection action mode (eu.brisario.photomap.MediaSelectionCallback).
 * The action mode asks it first about every item clicked and tells it when it ends; the actions on
 * the selected objects that need the screen's dialogs are run by it.
 */
public interface ActionModeHost {

    /**
     * An item of the action mode's menu was clicked. Returns true when the screen handled it;
     * otherwise the action mode runs its own action for the item.
     */
    boolean onActionItemClicked(ActionMode mode, MenuItem item);

    /**
     * The action mode has ended, by an action or by the user.
     */
    void onDestroyActionMode(ActionMode mode);

    /**
     * Deletes the files of the objects, after the user has confirmed it.
     */
    void showDeleteDialog(Collection<MediaObject> objects);

    /**
     * Removes the geo position from the files of the objects.
     */
    void showDetailsDialog(Collection<MediaObject> objects);
}
