/*
 * Picks a destination folder for a selection of objects, built on the generic folder picker with
 * this app's service and folder actions. Folder events open create or rename dialogs or reload the
 * folder list. onCreate sets up an overlaid, themed action bar whose subtitle counts the selected
 * objects.
 */
package eu.brisario.photomap;

import app.folders.FolderOperationListener;

import androidx.appcompat.app.ActionBar;

import app.backup.FileOperationDialogFragment;
import app.files.FileOperationHost;
import app.util.AppPreferences;
import app.util.ObjectDialogs;

import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.Window;

import ui.ActivityHelper;

import theme.ThemeHelper;

import eu.brisario.photomap.pro.R;

import java.util.HashSet;
import java.util.TimeZone;

public class FolderPickerActivity extends app.browser.FolderPickerActivity<PhotoMapService>implements
        FileOperationHost, FolderOperationListener {
    /**
     * Read from global preferences in onCreate and handed to the base class through getTimeZone.
     */
    private TimeZone timeZone;

    public FolderPickerActivity() {
        super(PhotoMapService.class, FolderActions.instance);
    }

    /**
     * Task callbacks that need no action on this screen.
     */
    @Override
    public void onOperationCancelled(int taskId) {
    }

    @Override
    public void onObjectChanged(int taskId, Uri fileToDelete) {
    }

    @Override
    public void onObjectsChanged(int taskId) {
    }

    @Override
    public void onFolderCreated(Uri selectedUri, String folderName) {
        // Runs the create operation in a dialog that the user cannot cancel by pressing back or
        // tapping outside it.
        DialogFragment dialog = FileOperationDialogFragment.newFolderOperation(selectedUri,
                folderName);
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), "Create Folder Dialog");
    }

    @Override
    protected TimeZone getTimeZone() {
        return timeZone;
    }

    @Override
    public void onFolderCreated(int taskId) {
        // Reloads the folder list so the new folder appears.
        refreshFolders(false);
    }

    @Override
    public void onFolderRenamed(Uri selectedUri, String selectedName) {
        ObjectDialogs.showFolderRenameDialog(getFragmentManager(), selectedUri, selectedName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme and the window feature request must both come before super.onCreate, because
        // window features cannot be requested once content has been set.
        ThemeHelper.applyTheme(this);

        SharedPreferences global = PreferenceManager.getDefaultSharedPreferences(this);
        timeZone = AppPreferences.getTimeZone(global);

        ActivityHelper.apply(this, true, true);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);

        // The action bar exists only after super.onCreate. The same themed drawable is used for
        // the main, stacked and split bars.
        ActionBar actionBar = getSupportActionBar();

        Drawable background = ThemeHelper.getActionBarBackground();
        actionBar.setBackgroundDrawable(background);
        actionBar.setStackedBackgroundDrawable(background);
        actionBar.setSplitBackgroundDrawable(background);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The objects extra is expected to hold a set, and only its size is used: 3 objects give a
        // subtitle of "3 " followed by the objects label.
        HashSet<?> selected = (HashSet<?>) getIntent().getExtras().getSerializable("objects");
        actionBar.setTitle(R.string.title_select_destination_folder);
        actionBar.setSubtitle(selected.size() + " " + getResources().getString(R.string.part_objects));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up navigation simply finishes, returning to the caller.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
