/*
 * Shows a folder's media objects as a grid or list. Taps, pinches, horizontal flings, menu choices
 * and batch actions are routed to the base class, to ObjectDialogs or to other screens. Sort and
 * view modes start from values that onPause stores in the "PhotoGridActivity" preference file, and
 * an intent extra can override the view mode. The current modes are read back through getSortMode
 * and getViewMode. A tap looks the object up in ObjectStore and then returns its URI to a caller,
 * writes a folder preview or opens the gallery, depending on the object type and the intent
 * action. File operations reported through FileOperationHost reload the cursor with the current
 * sort mode.
 */
package eu.brisario.photomap;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import app.browser.DocumentBrowser;
import cursor.MediaCursor;
import app.filelist.FileListAdapter;
import app.filelist.ObjectFolder;
import app.files.FileOperationHost;
import media.MediaObject;
import app.store2.ObjectStore;
import theme.ThemeHelper;
import ui.ActivityHelper;
import app.util.AppPreferences;
import app.util.ObjectDialogs;

import eu.brisario.photomap.ar.PhotoCompassActivity;
import eu.brisario.photomap.pro.R;

import java.util.Collection;
import java.util.Map;

public class PhotoGridActivity extends ObjectGridActivity implements FileOperationHost
{

    public PhotoGridActivity() {
        super(MediaGalleryActivity.class, FolderPickerActivity.class);
    }

    @Override
    protected void onObjectsPicked(Collection<MediaObject> objects, String destination) {
        ObjectDialogs.showCopyDialog(getFragmentManager(), objects, destination);
    }

    @Override
    protected int getDefaultSortMode() {
        // Falls back to 1 until onPause has stored a value; the menu maps 1 to date, oldest first.
        return getSharedPreferences("PhotoGridActivity", MODE_PRIVATE).getInt("sortMode", 1);
    }

    @Override
    protected int getDefaultViewMode() {
        // Precedence is the "viewMode" intent extra, then the stored value, then 1 (tiles). A
        // stored 2 with an extra of 3 gives 3, and a stored 2 with no extras stays 2.
        int mode = getSharedPreferences("PhotoGridActivity", MODE_PRIVATE).getInt("viewMode", 1);
        // getExtras returns null when the intent carries no extras, so this check keeps the stored
        // value in that case.
        if (getIntent().getExtras() != null) {
            mode = getIntent().getExtras().getInt("viewMode", mode);
        }
        return mode;
    }

    @Override
    protected boolean shouldShowProgress() {
        // This geo-only setting is what every refreshCursor call in this class receives as its
        // second argument.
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
        // Each ObjectStore.getInstance in this class is paired with ObjectStore.release, and the
        // cursor is closed before the store is released.
        ObjectStore store = ObjectStore.getInstance(this);
        MediaCursor cursor = store.queryObjectById(objectReference);
        byte[] strUri = null;
        // Boxed so that null can mark an id with no matching row, in which case the method returns
        // without acting.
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
                    // The data bytes are turned into text with the platform default charset and
                    // parsed as the URI handed back to the caller.
                    intent.setData(Uri.parse(new String(strUri)));
                    setResult(RESULT_OK, intent);
                    finish();
                } else if ("Pick Preview".equals(action)) {
                    store = ObjectStore.getInstance(this);
                    store.writePreview(getObjectFolder(), objectReference);
                    ObjectStore.release();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Intent intent = new Intent(this, MediaGalleryActivity.class);
                    intent.putExtra("objectFolder", (Parcelable) getObjectFolder());
                    intent.putExtra("objectReference", objectReference);
                    intent.putExtra("sortMode", getSortMode());
                    startActivity(intent);
                }
                break;

            // Type 5 opens the gallery whatever the intent action is; types other than 3 and 5
            // fall through and do nothing.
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
        // Any single change reloads the whole cursor with the current sort mode; the index and URI
        // are not used.
        refreshCursor(getSortMode(), shouldShowProgress(), false);
    }

    @Override
    public void onObjectsChanged(int requestCode) {
        refreshCursor(getSortMode(), shouldShowProgress(), false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful result for request code 20484 is passed on unchanged as this activity's own
        // result before finishing; the base class still receives every result afterwards.
        if (requestCode == 20484 && resultCode == RESULT_OK) {
            setResult(resultCode, data);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onFolderCreated(int position) {
    }

    @Override
    public void onOperationCancelled(int requestCode)
    {
        // Reloads exactly as onObjectsChanged does.
        refreshCursor(getSortMode(), shouldShowProgress(), false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Theme and helper setup run before super.onCreate, because Android needs the theme in
        // place before views are inflated.
        ThemeHelper.applyTheme(this);
        ActivityHelper.apply(this, true, true);
        super.onCreate(savedInstanceState);

        // Pinching switches between small tiles, tiles and list view.
        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.OnScaleGestureListener() {
            // Product of the scale factors since the gesture began; onScaleBegin resets it to 1.
            private float currentScale = 1.0f;
            // Set once the accumulated scale passes either threshold, so one pinch changes the
            // view by at most one step.
            private boolean scaleTriggered = false;

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // After a trigger, the rest of the gesture is consumed without effect.
                if (scaleTriggered) return true;
                // Factors multiply across events: 1.05, then 1.05, then 1.06 give 1.1025 and then
                // about 1.169, which passes 1.15 on the third event.
                currentScale *= detector.getScaleFactor();
                if (currentScale > 1.15) {
                    scaleTriggered = true;
                    // Spreading the fingers steps small tiles (3) to tiles (1) and tiles to list
                    // (2). In list mode nothing changes, but the gesture still counts as
                    // triggered.
                    switch (getViewMode()) {
                        case 1:
                            applyViewMode(2);
                            // Rebuilds the menu so that onPrepareOptionsMenu ticks the new view
                            // mode.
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
                // Between 0.85 and 1.15 the event is not consumed, and the accumulation continues.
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

        final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            // A fast, mainly horizontal fling moves to the adjacent entry.
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Counts only flings whose horizontal speed exceeds about 1.43 (1/0.7) times the
                // vertical speed. For example, vx 3000 and vy 2000 give 2100 > 2000, so the fling
                // passes.
                if (Math.abs(velocityX) * 0.7f > Math.abs(velocityY)) {
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    // Pixels per millimetre on this display, so the threshold below is 140 mm per
                    // second at any density; at 16 px per mm it is 2240 px/s.
                    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1f, metrics);
                    if (Math.abs(velocityX) >= px * 140f) {
                        Map<String, String> timezones = ObjectStore.getInstance(PhotoGridActivity.this).getTimezones();
                        ObjectStore.release();
                        // A leftward fling (negative velocity) passes 1 as the step and a
                        // rightward one passes -1, together with the time zone preference and the
                        // store's time zones.
                        ObjectFolder objectFolder = DocumentBrowser.shiftEntry(getObjectFolder(), PhotoGridActivity.this, AppPreferences.getTimeZone(PreferenceManager.getDefaultSharedPreferences(PhotoGridActivity.this)), velocityX < 0 ? 1 : -1, timezones);
                        // A null result leaves the folder unchanged, yet the fling is still
                        // reported as handled.
                        if (objectFolder != null) {
                            applyObjectFolder(objectFolder);
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        findViewById(R.id.recyclerView).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The scale detector sees every event. The fling detector is fed only while no
                // pinch is in progress, so a two-finger pinch is not also read as a fling.
                scaleDetector.onTouchEvent(event);
                if (!scaleDetector.isInProgress()) {
                    gestureDetector.onTouchEvent(event);
                }
                // Returning false lets the recycler view still scroll and handle taps itself.
                return false;
            }
        });
        
        ActionBar actionBar = getSupportActionBar();
        Drawable background = ThemeHelper.getActionBarBackground();
        // The same themed background is applied to the main, stacked and split bars.
        actionBar.setBackgroundDrawable(background);
        actionBar.setStackedBackgroundDrawable(background);
        actionBar.setSplitBackgroundDrawable(background);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_photo_grid, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        else if (id == R.id.menu_map) {
            Intent intent = new Intent(this, PhotoMapActivity.class);
            intent.putExtra("objectFolder", (Parcelable) getObjectFolder());
            // When this grid was opened to pick content, the map is started with the same action
            // and FLAG_ACTIVITY_FORWARD_RESULT, so its result goes straight to this grid's caller.
            // The grid finishes in either case.
            if (Intent.ACTION_GET_CONTENT.equals(getIntent().getAction())) {
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            }
            startActivity(intent);
            finish();
            return true;
        }
        else if (id == R.id.menu_tiles) {
            // View items map to tiles 1, small tiles 3 and list 2, the same numbers the pinch
            // handler uses.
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
        else if (id == R.id.menu_ar) {
            Intent intent = new Intent(this, PhotoCompassActivity.class);
            intent.putExtra("objectFolder", (Parcelable) getObjectFolder());
            if (Intent.ACTION_GET_CONTENT.equals(getIntent().getAction())) {
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            }
            startActivity(intent);
            finish();
            return true;
        }
        else if (id == R.id.menu_sort_by_date_newest_first) {
            // Sort items map to modes 0 to 5 in menu order, and setSortMode receives that number.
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
            // Android does not toggle checkable menu items by itself, so the new state is computed
            // here, saved to the default preferences and pushed to the adapter, which redraws
            // every row.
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
        SharedPreferences sharedPreferences = getSharedPreferences("PhotoGridActivity", MODE_PRIVATE);
        // The keys must match those read by getDefaultSortMode and getDefaultViewMode; apply
        // writes in the background.
        sharedPreferences.edit().putInt("sortMode", getSortMode()).putInt("viewMode", getViewMode()).apply();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // When picking a preview, the view mode submenu is hidden.
        if ("Pick Preview".equals(getIntent().getAction())) {
            menu.findItem(R.id.menu_view_mode).setVisible(false);
        }
        // A view mode outside 1 to 3, or a sort mode outside 0 to 5 below, leaves no item in that
        // group ticked by this method.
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
        // Mirrors the stored preference that the show-sorting-criterion menu handler writes.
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
            // Opens the collage screen with the selected items' URIs; any other action item
            // returns false and is left unhandled here.
            intent.putExtra("uris", getSelectedUris());
            startActivity(intent);
            return true;
        }
        return false;
    }

    @Override
    public void showDetailsDialog(Collection<MediaObject> objects) {
        // Requests for details open the remove-geo dialog for the given objects.
        ObjectDialogs.showRemoveGeoDialog(getFragmentManager(), objects);
    }

}
