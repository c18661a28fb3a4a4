/*
 * Base grid screen that shows the media objects of one folder in a RecyclerView and leaves clicks,
 * default modes and progress display to subclasses. onCreate restores or defaults the view mode,
 * sort mode, folder and scroll flag and resolves a time zone. Its call to applyViewMode then
 * builds the adapter and starts the first refresh with makeVisible set. Each refreshCursor stamps
 * latestRefresh and starts a RefreshCursorThread, which queries and sorts off the UI thread and
 * returns the result through ApplyCursorRunnable. A long click opens a selection action mode, and
 * while it exists taps toggle selection instead of opening objects.
 */
package eu.brisario.photomap;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.browser.DocumentBrowser;
import app.filelist.FileListAdapter;
import app.filelist.ItemClickListener;
import app.filelist.ItemLongClickListener;
import app.filelist.ObjectAdapterListener;
import app.filelist.ObjectFolder;
import app.filelist.SelectableAdapter;
import app.store2.ObjectStore;
import app.util.AppPreferences;
import app.util.GridSizes;

import eu.brisario.photomap.pro.R;

import cursor.MediaCursor;

import display.DisplayUtils;

import folder.FolderItem;

import media.MediaObject;

import ui.SpacingItemDecoration;

import location.LocationSource;

import selection.ActionModeHost;
import interaction.MapInteractionListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TimeZone;

public abstract class ObjectGridActivity extends AppCompatActivity
        implements ObjectAdapterListener, MapInteractionListener, ActionModeHost {
    /**
     * Both activity classes are handed to MediaSelectionCallback whenever selection mode starts.
     */
    private final Class<? extends Activity> secondaryActivityClass;
    private final Class<? extends Activity> primaryActivityClass;
    ObjectFolder objectFolder;
    @Override
    public FolderItem getObjectFolder() {
        return objectFolder;
    }

    /**
     * Elapsed-realtime stamp of the newest refresh; volatile because worker threads read it to
     * decide whether their result is stale.
     */
    volatile long latestRefresh = 0;
    private int viewMode;
    private int sortMode;
    /**
     * Non-null only while the selection action mode is active; onDestroyActionMode resets it, and
     * the click listener branches on it.
     */
    private ActionMode actionMode = null;

    /**
     * True on a fresh start, kept across recreation through the saved state, and cleared by
     * ApplyCursorRunnable once the first cursor is applied.
     */
    boolean scrollToPosition;
    /**
     * Obtained in onCreate and released in onDestroy.
     */
    ObjectStore photoDatabase = null;
    /**
     * The folder's own zone when DocumentBrowser returns one, otherwise the zone from preferences;
     * used by the query, date sorting and the adapter.
     */
    TimeZone timeZone;


    ObjectGridActivity(Class<? extends Activity> primaryActivityClass, Class<? extends Activity> secondaryActivityClass) {
        this.secondaryActivityClass = secondaryActivityClass;
        this.primaryActivityClass = primaryActivityClass;
    }
    protected abstract void onObjectClicked(MediaObject object);
    protected abstract boolean shouldShowProgress();
    protected abstract int getDefaultSortMode();
    protected abstract int getDefaultViewMode();

    protected abstract boolean isSortingCriterionShown();

    protected abstract boolean isMilesUnits();

    /**
     * Looks up the selected ids in the store and parses each row's URI bytes into a Uri; with no
     * adapter or an empty selection it returns an empty list without querying.
     */
    protected ArrayList<Uri> getSelectedUris() {
        ArrayList<Uri> uris = new ArrayList<>();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        SelectableAdapter adapter = (SelectableAdapter) recyclerView.getAdapter();
        if (adapter != null && !adapter.getSelectedItems().isEmpty()) {
            MediaCursor cursor = photoDatabase.queryObjectsData(adapter.getSelectedItems());
            while (cursor.moveToNext()) {
                uris.add(Uri.parse(new String(cursor.getUriBytes())));
            }
            cursor.close();
        }

        return uris;
    }

    protected int getSortMode() {
        return sortMode;
    }

    protected int getViewMode() {
        return viewMode;
    }

    /**
     * The hourglass subtitle stays until updateSubtitle replaces it with the object count of the
     * new folder's cursor.
     */
    protected void applyObjectFolder(ObjectFolder objectFolder) {
        this.objectFolder = objectFolder;

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(objectFolder.getTitle());
        actionBar.setSubtitle("⌛");

        refreshCursor(getSortMode(), shouldShowProgress(), false);
    }

    protected void refreshCursor(int sortMode, boolean showProgress, boolean makeVisible) {
        // The timestamp lets the worker drop results of refreshes that were superseded.
        long refreshTime = latestRefresh = SystemClock.elapsedRealtime();
        // The stamp is passed by value, so the worker later compares its own copy with the field
        // to detect that it was superseded.
        RefreshCursorThread refreshCursorThread = new RefreshCursorThread(this,"RefreshCursor", showProgress, makeVisible,
                refreshTime, sortMode);
        refreshCursorThread.start();
    }

    /**
     * Builds the count subtitle: 1 gives "1 " plus the singular string, while 0 or 5 get the
     * plural string; the action bar is only touched when the text differs.
     */
    protected void updateSubtitle() {
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        int objectCount = ((FileListAdapter)recyclerView.getAdapter()).getItemCount();

        String subtitle = Integer.toString(objectCount);
        if (objectCount == 1) {
            subtitle += " " + getResources().getString(R.string.part_object);
        } else {
            subtitle += " " + getResources().getString(R.string.part_objects);
        }

        ActionBar actionBar = getSupportActionBar();
        if (!subtitle.equals(actionBar.getSubtitle())) {
            actionBar.setSubtitle(subtitle);
        }
    }

    /**
     * Mode 3 uses the small grid, and any unlisted mode uses the medium grid. Mode 2 takes its
     * thumb size from the medium grid but recomputes the column count as the number of 260 dp
     * columns that fit, at least one. If 260 dp comes to 780 px on a 1080 px wide screen, 1080/780
     * gives 1 column.
     */
    protected void applyViewMode(int viewMode) {
        this.viewMode = viewMode;
        Point displaySize = new Point();
        int dateStyle;
        int columnCount;
        getWindowManager().getDefaultDisplay().getSize(displaySize);
        int thumbSize;

        switch (viewMode) {
            case 3:
                columnCount = GridSizes.getColumnCountSmall(this.getResources(), displaySize);
                thumbSize = displaySize.x / columnCount;
                dateStyle = 3;
                break;
            case 2:
                columnCount = GridSizes.getColumnCountMedium(this.getResources(), displaySize);
                thumbSize = displaySize.x/columnCount;
                int width = DisplayUtils.dpToPx(this.getResources(), 260);
                columnCount = displaySize.x / width;
                if (columnCount < 1) {
                    columnCount = 1;
                }
                dateStyle = 2;
                break;
            default:
                columnCount = GridSizes.getColumnCountMedium(this.getResources(), displaySize);
                thumbSize = displaySize.x/columnCount;
                dateStyle = 1;
                break;
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        ((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(columnCount);
        FileListAdapter adapter = (FileListAdapter) recyclerView.getAdapter();
        // An existing adapter only needs new styles; the adapter is created once, on the first
        // call from onCreate.
        if (adapter != null) {
            adapter.setDateStyle(dateStyle);
            adapter.setThumbSize(thumbSize);
            // Rebinding every item applies the new thumb size and date style without a new query.
            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        }else {
            recyclerView.setAdapter(
                    adapter = new FileListAdapter(this, new Handler(), photoDatabase, null, thumbSize, dateStyle, LocationSource.getLocation(this), getSortMode(), timeZone, isSortingCriterionShown(),
                            isMilesUnits(), new ItemClickListener() {
                        @Override
                        public void onItemClick(View view, SelectableAdapter adapter, MediaObject object, Short zoomCookie) {
                            // In selection mode a tap toggles the item, and deselectItem's result
                            // tells which way it went. The subtitle then shows the new count, for
                            // example "3 " with the plural string, "1 " with the singular and "0 "
                            // with the plural.
                            if (actionMode != null) {
                                if (adapter.deselectItem(object)) {
                                    view.findViewById(R.id.checked).setVisibility(View.INVISIBLE);
                                } else {
                                    adapter.selectItem(object);
                                    view.findViewById(R.id.checked).setVisibility(View.VISIBLE);
                                }
                                int selCount = adapter.getSelectedItems().size();
                                if (selCount != 0) {
                                    if (selCount != 1) {
                                        actionMode.setSubtitle(selCount + " " + getResources().getString(R.string.part_objects));
                                    } else {
                                        actionMode.setSubtitle("1 " + getResources().getString(R.string.part_object));
                                    }

                                } else {
                                    actionMode.setSubtitle("0 " + getResources().getString(R.string.part_objects));
                                }
                            }else{
                                onObjectClicked(object);
                            }
                        }
                    },
                            new ItemLongClickListener() {
                                @Override
                                public boolean onItemLongClick(View view, SelectableAdapter adapter, MediaObject object) {
                                    // A long click during selection mode is not consumed and
                                    // starts nothing new.
                                    if (actionMode != null) {
                                        return false;
                                    }

                                    // The pressed view, adapter and object go to the callback;
                                    // actionMode returns to null through onDestroyActionMode.
                                    actionMode = startActionMode(new MediaSelectionCallback(ObjectGridActivity.this, ObjectGridActivity.this,
                                            primaryActivityClass, secondaryActivityClass, view, adapter, object));

                                    return true;
                                }
                            }));

            // The first refresh passes makeVisible, so its cursor is applied even if another
            // refresh started meanwhile, and the RecyclerView hidden in onCreate appears.
            refreshCursor(sortMode, shouldShowProgress(), true);
        }
    }

    /**
     * Changing the sort mode re-queries and re-sorts without hiding or re-showing the list.
     */
    protected void setSortMode(int sortMode) {
        this.sortMode = sortMode;
        refreshCursor(sortMode, shouldShowProgress(), false);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
    }

    protected abstract void onObjectsPicked(Collection<MediaObject> objects, String caption);
    protected abstract void onObjectsShared(Collection<MediaObject> objects, String caption);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled. Request code 3846 routes the "objects" extra to
        // onObjectsPicked, 3847 to onObjectsShared, and the "uri" extra serves as the caption.
        if (resultCode == RESULT_OK) {
            if (requestCode == 3846) {
                onObjectsPicked((Collection<MediaObject>) data.getSerializableExtra("objects"),
                        data.getStringExtra("uri"));
            }else if (requestCode == 3847) {
                onObjectsShared((Collection<MediaObject>) data.getSerializableExtra("objects"),
                        data.getStringExtra("uri"));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        photoDatabase = ObjectStore.getInstance(this);

        // Saved state wins over the intent. The folder is read back as a Parcelable from saved
        // state but as a Serializable from the intent extras.
        if (savedInstanceState != null) {
            viewMode = savedInstanceState.getInt("viewMode");
            sortMode = savedInstanceState.getInt("sortMode");
            objectFolder = savedInstanceState.getParcelable("objectFolder");
            scrollToPosition = savedInstanceState.getBoolean("scrollToPosition");
        } else {
            viewMode = getDefaultViewMode();
            sortMode = getDefaultSortMode();
            objectFolder = ((ObjectFolder)getIntent().getExtras().getSerializable("objectFolder"));
            scrollToPosition = true;
        }

        // The resulting zone must be set before applyViewMode, because the adapter and every
        // refresh read timeZone.
        TimeZone tz = DocumentBrowser.getTimeZone(objectFolder);
        if (tz == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            tz = AppPreferences.getTimeZone(prefs);
        }

        timeZone = tz;

        // requestFeature has to come before setContentView; the overlay flag lets the grid run
        // under the translucent action bar set below.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.activity_object_grid);


        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // The list starts hidden with one span; applyViewMode sets the real span count and the
        // first refresh reveals it.
        recyclerView.setVisibility(View.GONE);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));

        // One dp of spacing between items, converted to pixels and rounded.
        final float itemSeparation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                1, getResources().getDisplayMetrics());
        RecyclerView.ItemDecoration itemDecoration =
                new SpacingItemDecoration(Math.round(itemSeparation));
        recyclerView.addItemDecoration(itemDecoration);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle(objectFolder.getTitle());
        actionBar.setSubtitle("⌛");
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_action_bar)));
        actionBar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_action_bar)));
        actionBar.setSplitBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_action_bar)));

        // Runs last because it needs the layout manager, database and time zone set up above.
        applyViewMode(viewMode);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with ObjectStore.getInstance in onCreate.
        ObjectStore.release();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // The adapter already exists here, so this only re-lays out the grid for the stored view
        // mode.
        applyViewMode(viewMode);
        invalidateOptionsMenu();
    }

    @Override
    public void onRestart() {
        super.onRestart();

        // Re-queries when the activity comes back from the stopped state, keeping the current
        // visibility.
        refreshCursor(sortMode, shouldShowProgress(), false);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The keys must match the ones read in onCreate.
        savedInstanceState.putInt("viewMode", viewMode);
        savedInstanceState.putInt("sortMode", sortMode);
        savedInstanceState.putParcelable("objectFolder", objectFolder);
        savedInstanceState.putBoolean("scrollToPosition", scrollToPosition);
    }
}
