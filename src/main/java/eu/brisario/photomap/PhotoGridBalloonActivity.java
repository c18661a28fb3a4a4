/*
 * Shows a folder's media objects as a grid or list, with the same tap, pinch, sort and
 * batch-action handling as the other grid screen. It has no fling navigation and no handlers for
 * map, compass or preview picking. onPause writes the sort and view modes to the
 * "PhotoGridBalloonActivity" preference file, and getDefaultSortMode and getDefaultViewMode read
 * them back, with an intent extra able to override the view mode. A tap queries ObjectStore for
 * the object's type and data, then either returns a URI to a GET_CONTENT caller or opens the
 * gallery. The first creation also shows a one-time hint dialog about collages.
 */
package eu.brisario.photomap;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import cursor.MediaCursor;
import app.filelist.FileListAdapter;
import app.files.FileOperationHost;
import media.MediaObject;
import app.store2.ObjectStore;
import theme.ThemeHelper;
import ui.ActivityHelper;
import app.util.AppPreferences;
import app.util.ObjectDialogs;

import eu.brisario.photomap.pro.R;

import java.util.Collection;

public class PhotoGridBalloonActivity extends ObjectGridActivity implements FileOperationHost
{

    @Override
    protected void onObjectsPicked(Collection<MediaObject> objects, String destination) {
        ObjectDialogs.showCopyDialog(getFragmentManager(), objects, destination);
    }

    public PhotoGridBalloonActivity() {
        super(MediaGalleryActivity.class, FolderPickerActivity.class);
    }

    @Override
    protected int getDefaultSortMode() {
        // Falls back to 1 (date, oldest first, in the menu mapping) until onPause has stored a
        // value.
        return getSharedPreferences("PhotoGridBalloonActivity", MODE_PRIVATE).getInt("sortMode", 1);
    }

    @Override
    protected int getDefaultViewMode() {
        // An intent extra "viewMode" overrides the stored value, which overrides the default of 1.
        // getExtras is null when there are no extras, hence the check.
        int mode = getSharedPreferences("PhotoGridBalloonActivity", MODE_PRIVATE).getInt("viewMode", 1);
        if (getIntent().getExtras() != null) {
            mode = getIntent().getExtras().getInt("viewMode", mode);
        }
        return mode;
    }

    @Override
    protected boolean shouldShowProgress() {
        // This geo-only setting is passed as the second argument of every refreshCursor call here.
        return AppPreferences.isGeoOnly(PreferenceManager.getDefaultSharedPreferences(this));
    }

    @Override
    protected boolean isMilesUnits() {
        return AppPreferences.isMilesUnits(PreferenceManager.getDefaultSharedPreferences(this));
    }

    @Override
    protected boolean isSortingCriterionShown() {
        return AppPreferences.isShowSortingCriterion(PreferenceManager.getDefaultSharedPreferences(this));
    }

    @Override
    protected void onObjectsShared(Collection<MediaObject> objects, String strUri) {
        ObjectDialogs.showMoveDialog(getFragmentManager(), objects, strUri);
    }

    @Override
    public void onObjectClicked(MediaObject objectReference)
    {
        // Every ObjectStore.getInstance here is paired with release, and the cursor is closed
        // before the store is released.
        ObjectStore store = ObjectStore.getInstance(this);
        MediaCursor cursor = store.queryObjectById(objectReference);
        byte[] strUri = null;
        // Boxed so that null can mark a missing row, which makes the method return without acting.
        Short type = null;
        if (cursor.moveToFirst()) {
            type = cursor.getObjectType();
            strUri = cursor.getData();
        }
        cursor.close();
        ObjectStore.release();
        if (type == null) {
            return;
        }
        switch (type) {
            case 3:
                String action = getIntent().getAction();
                if (Intent.ACTION_GET_CONTENT.equals(action)) {
                    Intent intent = new Intent();
                    // The bytes are decoded with the platform default charset and parsed as the
                    // URI returned to the caller.
                    intent.setData(Uri.parse(new String(strUri)));
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    Intent intent = new Intent(this, MediaGalleryActivity.class);
                    intent.putExtra("objectFolder", (Parcelable) getObjectFolder());
                    intent.putExtra("objectReference", objectReference);
                    intent.putExtra("sortMode", getSortMode());
                    startActivity(intent);
                }
                break;

            // Type 5 always opens the gallery; other types do nothing.
            case 5:
                Intent intent = new Intent(this, MediaGalleryActivity.class);
                intent.putExtra("objectFolder", (Parcelable) getObjectFolder());
                intent.putExtra("objectReference", objectReference);
                intent.putExtra("sortMode", getSortMode());
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onObjectChanged(int index, Uri strUri) {
        // The index and URI are ignored, and the whole cursor is reloaded with the current sort
        // mode.
        refreshCursor(getSortMode(), shouldShowProgress(), false);
    }

    @Override
    public void onFolderCreated(int position) {
    }

    @Override
    public void onOperationCancelled(int requestCode)
    {
        // Reloads exactly as after a completed operation.
        refreshCursor(getSortMode(), shouldShowProgress(), false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Theme setup runs before super.onCreate, since Android needs the theme set before views
        // are inflated.
        ThemeHelper.applyTheme(this);
        ActivityHelper.apply(this, true, true);
        super.onCreate(savedInstanceState);

        // Pinching switches between small tiles, tiles and list view.
        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.OnScaleGestureListener() {
            // Running product of scale factors within one gesture, reset by onScaleBegin.
            private float currentScale = 1.0f;
            // Limits each pinch to a single view mode step; it is cleared only when the next
            // gesture begins.
            private boolean scaleTriggered = false;

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (scaleTriggered) return true;
                // For example, factors of 0.9 and then 0.93 give 0.837, which falls below 0.85 on
                // the second event.
                currentScale *= detector.getScaleFactor();
                if (currentScale > 1.15) {
                    scaleTriggered = true;
                    // Spreading steps small tiles (3) to tiles (1) and tiles to list (2). List
                    // mode stays as it is but still marks the gesture as triggered.
                    switch (getViewMode()) {
                        case 1:
                            applyViewMode(2);
                            // Lets onPrepareOptionsMenu tick the item for the new mode.
                            invalidateOptionsMenu();
                            currentScale = 1.0f;
                            break;
                        case 3:
                            applyViewMode(1);
                            invalidateOptionsMenu();
                            currentScale = 1.0f;
                            break;
                    }
                    return true;
                }
                else if (currentScale < 0.85) {
                    scaleTriggered = true;
                    switch (getViewMode()) {
                        case 1:
                            applyViewMode(3);
                            invalidateOptionsMenu();
                            currentScale = 1.0f;
                            break;
                        case 2:
                            applyViewMode(1);
                            invalidateOptionsMenu();
                            currentScale = 1.0f;
                            break;
                    }
                    return true;
                }
                // Inside the 0.85 to 1.15 band the event is left unconsumed and accumulation
                // continues.
                return false;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                currentScale = 1.0f;
                scaleTriggered = false;
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
            }
        });

        findViewById(R.id.recyclerView).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the scale detector is fed, and returning false keeps the recycler view's
                // own scrolling and tap handling.
                scaleDetector.onTouchEvent(event);
                return false;
            }
        });

        ActionBar actionBar = getSupportActionBar();
        Drawable background = ThemeHelper.getActionBarBackground();
        // One themed drawable serves the main, stacked and split action bars.
        actionBar.setBackgroundDrawable(background);
        actionBar.setStackedBackgroundDrawable(background);
        actionBar.setSplitBackgroundDrawable(background);

        // Show the hint about the collage function only once.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // The flag is cleared as soon as the dialog is shown, so the hint appears on the first
        // creation only, even if it is dismissed at once or the activity is recreated.
        boolean showNewCollageFunction = preferences.getBoolean("showNewCollageFunctionDialog", true);
        if (showNewCollageFunction) {
            CollageHintDialog dialog = CollageHintDialog.newInstance();
            dialog.show(getFragmentManager(), "New Collage Function Dialog");
            preferences.edit().putBoolean("showNewCollageFunctionDialog", false).apply();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_photo_grid_balloon, menu);
        return true;
    }

    @Override
    public void onObjectsChanged(int requestCode) {
        // Reloads the cursor with the current sort mode whatever the request code is.
        refreshCursor(getSortMode(), shouldShowProgress(), false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        else if (id == R.id.menu_tiles) {
            // View items map to tiles 1, small tiles 3 and list 2, matching the pinch handler.
            item.setChecked(true);
            applyViewMode(1);
            return true;
        }
        else if (id == R.id.menu_small_tiles) {
            item.setChecked(true);
            applyViewMode(3);
            return true;
        }
        else if (id == R.id.menu_list) {
            item.setChecked(true);
            applyViewMode(2);
            return true;
        }
        else if (id == R.id.menu_sort_by_date_newest_first) {
            // Sort items map to modes 0 to 5 in menu order.
            item.setChecked(true);
            setSortMode(0);
            return true;
        }
        else if (id == R.id.menu_sort_by_date_oldest_first) {
            item.setChecked(true);
            setSortMode(1);
            return true;
        }
        else if (id == R.id.menu_sort_by_distance_shortest_first) {
            item.setChecked(true);
            setSortMode(2);
            return true;
        }
        else if (id == R.id.menu_sort_by_distance_longest_first) {
            item.setChecked(true);
            setSortMode(3);
            return true;
        }
        else if (id == R.id.menu_sort_by_name_a_z) {
            item.setChecked(true);
            setSortMode(4);
            return true;
        }
        else if (id == R.id.menu_sort_by_name_z_a) {
            item.setChecked(true);
            setSortMode(5);
            return true;
        }
        else if (id == R.id.menu_show_sorting_criterion) {
            // Checkable items are not toggled automatically, so the new state is computed here,
            // saved and pushed to the adapter, which then redraws every row.
            boolean checked = !item.isChecked();
            item.setChecked(checked);
            AppPreferences.setShowSortingCriterion(PreferenceManager.getDefaultSharedPreferences(this), checked);
            RecyclerView recyclerView = findViewById(R.id.recyclerView);
            FileListAdapter adapter = (FileListAdapter) recyclerView.getAdapter();
            adapter.setHighlightEnabled(checked);
            adapter.notifyDataSetChanged();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Keys and file name must match getDefaultSortMode and getDefaultViewMode, or the modes
        // would not be restored.
        SharedPreferences sharedPreferences = getSharedPreferences("PhotoGridBalloonActivity", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("sortMode", getSortMode());
        editor.putInt("viewMode", getViewMode());
        editor.apply();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the items for the current modes; values outside 1 to 3 or 0 to 5 leave that group
        // without a tick from this method.
        switch (getViewMode()) {
            case 1:
                menu.findItem(R.id.menu_tiles).setChecked(true);
                break;
            case 2:
                menu.findItem(R.id.menu_list).setChecked(true);
                break;
            case 3:
                menu.findItem(R.id.menu_small_tiles).setChecked(true);
                break;
        }
        switch (getSortMode()) {
            case 0:
                menu.findItem(R.id.menu_sort_by_date_newest_first).setChecked(true);
                break;
            case 1:
                menu.findItem(R.id.menu_sort_by_date_oldest_first).setChecked(true);
                break;
            case 2:
                menu.findItem(R.id.menu_sort_by_distance_shortest_first).setChecked(true);
                break;
            case 3:
                menu.findItem(R.id.menu_sort_by_distance_longest_first).setChecked(true);
                break;
            case 4:
                menu.findItem(R.id.menu_sort_by_name_a_z).setChecked(true);
                break;
            case 5:
                menu.findItem(R.id.menu_sort_by_name_z_a).setChecked(true);
                break;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Reflects the stored preference that the show-sorting-criterion menu handler writes.
        menu.findItem(R.id.menu_show_sorting_criterion).setChecked(AppPreferences.isShowSortingCriterion(preferences));
        return true;
    }

    @Override
    public void showDeleteDialog(Collection<MediaObject> objects)
    {
        ObjectDialogs.showDeleteDialog(getFragmentManager(), objects);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.menu_collage) {
            Intent intent = new Intent(this, CollageActivity.class);
            // Passes the URIs of the current selection to the collage screen.
            intent.putExtra("uris", getSelectedUris());
            startActivity(intent);
            // Ends the action mode, which closes the contextual bar once the collage screen is
            // started.
            mode.finish();
            return true;
        }
        return false;
    }

    @Override
    public void showDetailsDialog(Collection<MediaObject> objects) {
        // Detail requests open the remove-geo dialog for the given objects.
        ObjectDialogs.showRemoveGeoDialog(getFragmentManager(), objects);
    }

}
