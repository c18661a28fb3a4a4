package eu.brisario.photomap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import app.filelist.ObjectFolder;
import app.filelist.SelectableAdapter;

import eu.brisario.photomap.pro.R;

import media.MediaObject;

import selection.ActionModeHost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

/**
 * The selection mode of a grid, started by a long press on an object, which becomes the first
 * selected one. Taps on further objects toggle them (ObjectGridActivity does that while the mode
 * runs). The screen is asked first about every action; the mode itself selects all, shows the
 * selection in the primary activity (the gallery), sends it to the secondary activity (the folder
 * picker) for copy (3846) or move (3847), and, after the user confirmed, hands it to the screen
 * for deletion or for removing the geo positions. Ending the mode clears the selection.
 */
class MediaSelectionCallback implements ActionMode.Callback {
    private final ObjectGridActivity activity;
    private final ActionModeHost host;
    private final Class<? extends Activity> primaryActivityClass;
    private final Class<? extends Activity> secondaryActivityClass;
    private final View view;
    private final SelectableAdapter adapter;
    private final MediaObject object;

    MediaSelectionCallback(ObjectGridActivity activity, ActionModeHost host,
                           Class<? extends Activity> primaryActivityClass,
                           Class<? extends Activity> secondaryActivityClass,
                           View view, SelectableAdapter adapter, MediaObject object) {
        this.activity = activity;
        this.host = host;
        this.primaryActivityClass = primaryActivityClass;
        this.secondaryActivityClass = secondaryActivityClass;
        this.view = view;
        this.adapter = adapter;
        this.object = object;
    }

    /**
     * "1 object", otherwise the count with the plural word, as the grid writes it on each tap.
     */
    private void updateSubtitle(ActionMode mode) {
        int count = adapter.getSelectedItems().size();
        if (count == 1) {
            mode.setSubtitle("1 " + activity.getResources().getString(R.string.part_object));
        } else {
            mode.setSubtitle(count + " " + activity.getResources().getString(R.string.part_objects));
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.action_mode_media_selection, menu);
        // A long press on a placeholder row starts the mode with nothing selected.
        if (object != null) {
            adapter.selectItem(object);
            View checked = view.findViewById(R.id.checked);
            if (checked != null) {
                checked.setVisibility(View.VISIBLE);
            }
        }
        updateSubtitle(mode);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
        if (host.onActionItemClicked(mode, item)) {
            return true;
        }
        int id = item.getItemId();
        if (id == R.id.menu_select_all) {
            adapter.selectAll();
            updateSubtitle(mode);
            return true;
        }
        // A copy, since ending the mode clears the adapter's live selection.
        final HashSet<MediaObject> objects = new HashSet<>(adapter.getSelectedItems());
        if (id == R.id.menu_gallery) {
            // The selection as a folder of its own, in the grid's sort order.
            if (!objects.isEmpty()) {
                Intent intent = new Intent(activity, primaryActivityClass);
                intent.putExtra("objectFolder", (Parcelable) new ObjectFolder(activity.getObjectFolder().getName(),
                        new ArrayList<>(objects), 0));
                intent.putExtra("sortMode", activity.getSortMode());
                activity.startActivity(intent);
            }
            mode.finish();
            return true;
        } else if (id == R.id.menu_copy || id == R.id.menu_move) {
            // The picker returns the objects with the chosen folder; the grid then starts the
            // operation (ObjectGridActivity.onActivityResult).
            if (!objects.isEmpty()) {
                Intent intent = new Intent(activity, secondaryActivityClass);
                intent.putExtra("action", id == R.id.menu_copy ? "copy" : "move");
                intent.putExtra("objects", objects);
                activity.startActivityForResult(intent, id == R.id.menu_copy ? 3846 : 3847);
            }
            mode.finish();
            return true;
        } else if (id == R.id.menu_remove_geo_data) {
            if (!objects.isEmpty()) {
                host.showDetailsDialog(objects);
            }
            mode.finish();
            return true;
        } else if (id == R.id.menu_delete) {
            if (objects.isEmpty()) {
                mode.finish();
                return true;
            }
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.title_delete_files)
                    .setMessage(R.string.message_delete_selected_objects)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            host.showDeleteDialog(objects);
                            mode.finish();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        adapter.clearSelection();
        host.onDestroyActionMode(mode);
    }
}
