/*
 * Lets the user pick a folder from a grid, either from a list built by the object store or by
 * walking a directory through DocumentBrowser, and hands the chosen URI back to the caller as an
 * activity result. The navigation mode and the current directory are kept in the activity's
 * private preferences, so every refresh, menu preparation and item tap rereads them instead of
 * holding them in fields. refreshFolders loads items on a background thread and posts them to the
 * UI thread, where the grid adapter is created on first use and updated after that. Loading starts
 * once the service is ready, and runs again on folder scans and restarts; subclasses supply the
 * time zone and handle the folder creation that NewFolderDialog requests.
 */
package app.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseActivity;
import app.logging.ActivityLogger;
import scanner.FolderListener;
import folder.FolderItem;
import res.IdRes;
import res.LayoutRes;
import res.MenuIds;
import app.store2.ObjectStore;
import ui.SpacingItemDecoration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

public abstract class FolderPickerActivity<S> extends BaseActivity<S>
    implements FolderListener {
  /**
   * Receives only showItemMenu calls for type 19 items; openItem is handled inside this activity
   * and never forwarded.
   */
  private final ItemActionListener listener;
  /**
   * Obtained in onCreate and released in onDestroy; fetchFolders in mode 5 and adapter creation
   * both use it, so neither may run before onCreate.
   */
  private ObjectStore settings = null;

  public FolderPickerActivity(Class<S> target, ItemActionListener listener){
    super(target, 1);
    this.listener = listener;
  }

  /**
   * Latest folder the user selected while browsing directories; null in other navigation modes.
   * @return selected folder
   */
  private Uri getFullDirUri() {
    // Reads the stored "fullDir" only in mode 7, so the select and new-folder actions get null in
    // any other mode.
    return getNavigationIndex() == 7 ?
        Uri.parse(getPreferences(Context.MODE_PRIVATE).getString("fullDir", null)) : null;
  }

  /**
   * Mode 7 lists the entries under the stored "fullDir" (empty string when none is stored), and
   * mode 5 asks the object store for its folder list; any other mode, or a null result, becomes an
   * empty list, so callers never get null.
   */
  private List<FolderItem> fetchFolders(int navigationIndex) {
    List<FolderItem> folders;
    switch(navigationIndex){
      case 7:
        String fullDir = getPreferences(Context.MODE_PRIVATE).getString("fullDir", "");
        folders = DocumentBrowser.listEntries(this, fullDir);
        break;
      case 5:
        folders = settings.buildFolderList(false, getTimeZone());
        break;
      default:
        folders = null;
    }
    return (folders != null) ? folders : new ArrayList<>();
  }

  /**
   * Type of qualifying folders we are browsing right now
   */
  private int getNavigationIndex() {
    // Falls back to 5 when no mode has been stored yet.
    int index = getPreferences(Context.MODE_PRIVATE).getInt("navigationIndex", 5);
    // 5 lists all folders, 7 browses a directory; 6 is treated as 5
    return index == 6 ? 5 : index;
  }

  /**
   * Sends back the "objects" set from the launching intent together with the chosen URI, so the
   * caller gets both in one result; this needs the launching intent to carry extras.
   */
  private void finishWithUri(String uri) {
    HashSet objects = (HashSet) getIntent().getExtras().getSerializable("objects");
    Intent intent = new Intent();
    intent.putExtra("objects", objects);
    intent.putExtra("uri", uri);
    setResult(RESULT_OK, intent);
    finish();
  }

  @Override
  public void onServiceReady() {
    // Registers for scan callbacks before the first load so that later scans trigger
    // onFolderScanned; onDestroy removes the registration.
    getActivityLogger().addListener(this);
    refreshFolders(false);
  }

  /**
   * Reloads the list of folders in the background and shows it.
   * @param scrollToTop whether to scroll to beginning of list
   */
  protected void refreshFolders(final boolean scrollToTop) {
    // Fetching runs off the UI thread, and only updateList touches views, through runOnUiThread.
    new Thread("Folder Refresh") {
      @Override
      public void run() {
        // Without an activity logger the refresh is dropped and nothing is loaded.
        if (getActivityLogger() == null)
          return;

        // The mode is captured once so the result can be checked against the mode that is current
        // when it is shown.
        final int navigationIndex = getNavigationIndex();
        final List<FolderItem> folders = fetchFolders(navigationIndex);

        runOnUiThread(() -> updateList(navigationIndex, folders, scrollToTop));
      }

      private void updateList(final int navigationIndex, final List<FolderItem> folders,
                              boolean scrollToTop) {
        // Drops a stale result: if the user switched modes during the load, the refresh started by
        // that switch shows its own list.
        if (navigationIndex != getNavigationIndex())
          return;

        RecyclerView list = findViewById(IdRes.FOLDER_LIST);
        RecyclerView.Adapter adapter = list.getAdapter();

        // An existing FileListAdapter is reused by swapping its items; an adapter of any other
        // type is replaced as if none were set.
        if (adapter != null) {
          if (adapter instanceof FileListAdapter) {
            ((FileListAdapter)adapter).setItems(folders);
          } else {
            adapter = null;
          }
        }
        if (adapter == null) {
          Point dimensions = new Point();
          getWindowManager().getDefaultDisplay().getSize(dimensions);
          final int mTileSizeDp = 180;  // this is in dips: device-independent pixels
          // Rounds the 180 dp tile to pixels. At density 2.0 it is (int)(360 + 0.5) = 360 px; a
          // 1080 px wide screen then gets 1080 / 360 = 3 columns, and each item is (1080 / 3) * 3
          // / 4 = 270 px high.
          int mTileSizePx = (int)(mTileSizeDp * getResources().getDisplayMetrics().density + 0.5f);
          int mNumColumns = dimensions.x / mTileSizePx;
          // A screen narrower than one tile still gets one column, which keeps the item-height
          // division below from dividing by zero.
          if (mNumColumns < 1)
            mNumColumns = 1;
          int itemHeight = (dimensions.x / mNumColumns) * 3 / 4;
          // onCreate installs a GridLayoutManager, which these casts depend on.
          GridLayoutManager layoutManager = (GridLayoutManager)list.getLayoutManager();
          GridLayoutManager glm = (GridLayoutManager)list.getLayoutManager();
          glm.setReverseLayout(false);
          layoutManager.setSpanCount(mNumColumns);

          ItemActionListener listener = new ItemActionListener() {
            @Override
            public void showItemMenu(Activity activity, FolderItem item, boolean inCard,
                                     TimeZone timeZone, View anchor) {
              // Only type 19 items get a menu, and it is always shown with inCard set to true.
              if(item.getType() == 19)
                FolderPickerActivity.this.listener.showItemMenu(activity, item, true, timeZone, anchor);
            }

            @Override
            public void openItem(Activity activity, FolderItem item) {
              // type 19 items are opened as subfolders, others are picked
              if(item.getType() == 19)
              {
                // Descending applies only in mode 7 with a FileListAdapter attached; the item's
                // filter becomes the new "fullDir", so the following refresh lists that
                // directory's contents.
                if(list.getAdapter() instanceof FileListAdapter
                    && getNavigationIndex() == 7) {
                  getPreferences(Context.MODE_PRIVATE).edit().putString("fullDir", (String)item.getFilter()).apply();
                  Log.d("FolderPickerActivity", (String)item.getFilter());
                  refreshFolders(true);
                  invalidateOptionsMenu(); // enable "select this folder" menu
                }
              } else {
                // Any item that is not type 19 ends the activity, and its filter is returned as
                // the picked URI.
                finishWithUri((String)item.getFilter());
              }
            }
          };
          // updateList runs on the UI thread, so this Handler is bound to the main looper.
          adapter = new FileListAdapter(FolderPickerActivity.this, new Handler(), settings, folders,
              getTimeZone(), itemHeight, listener);
          list.setAdapter(adapter);
          // The list stays hidden from onCreate until its first adapter is attached here.
          list.setVisibility(View.VISIBLE);
        } else if (scrollToTop) {
          list.scrollToPosition(0);
        }
      }
    }.start();
  }

  @Override
  public void onFolderScanned() {
    // Each completed scan reloads the list while keeping the current scroll position.
    refreshFolders(false);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Paired with ObjectStore.release in onDestroy.
    settings = ObjectStore.getInstance(this);
    setContentView(LayoutRes.FOLDER_GRID_SCREEN);
    RecyclerView list = findViewById(IdRes.FOLDER_LIST);
    list.setVisibility(View.GONE);  // until ready
    // The span count of 1 is a placeholder; updateList resets it from the screen width. It must
    // stay a GridLayoutManager because updateList casts to that type.
    list.setLayoutManager(new GridLayoutManager(this, 1));
    DisplayMetrics dm = getResources().getDisplayMetrics();
    // Converts a 2 dp gap to pixels; at density 3.0 this is 6.0, which rounds to 6 px.
    float scaledSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        2.0F, dm);
    int spacing = Math.round(scaledSpacing);
    list.addItemDecoration(new SpacingItemDecoration(spacing));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(MenuIds.FOLDER_PICKER, menu);
    return true;
  }

  @Override
  public void onDestroy() {
    // The logger can be null, for example when the service was never ready, so it is checked
    // before the listener is removed.
    ActivityLogger logger = getActivityLogger();
    if (logger != null)
      logger.removeListener(this);
    super.onDestroy();

    // Releases the store acquired in onCreate.
    ObjectStore.release();
  }

  /**
   * Only scan completion triggers a refresh; folder updates and readiness need no action here.
   */
  @Override
  public void onFolderUpdated() {

  }

  @Override
  public void onFolderReady() {

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == IdRes.SELECT_FOLDER) {
      // With no selected directory the tap does nothing but is still consumed.
      Uri selectedUri = getFullDirUri();
      if(selectedUri != null) {
        finishWithUri(selectedUri.toString());
      }
      return true;
    }

    if (id == IdRes.NEW_FOLDER) {
      // The current directory becomes the parent; the dialog reports back through onFolderCreated.
      NewFolderDialog.newInstance(getFullDirUri())
          .show(getFragmentManager(), "New Folder Dialog");
      return true;
    }

    if (id == IdRes.NAV_ALL) {
      // The preference is written before refreshFolders so that the background load reads the new
      // mode; invalidating the menu makes onPrepareOptionsMenu update the check marks and
      // visibility.
      getPreferences(Context.MODE_PRIVATE).edit().putInt("navigationIndex", 5).apply();
      refreshFolders(true);
      invalidateOptionsMenu();
      return true;
    }

    if (id == IdRes.NAV_FOLDER) {
      getPreferences(Context.MODE_PRIVATE).edit().putInt("navigationIndex", 7).apply();
      refreshFolders(true);
      invalidateOptionsMenu(); // enable "select this folder" menu
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    String relativePath;
    // In mode 7 the select and new-folder items appear only once a directory has been chosen; mode
    // 5 hides both, and any other mode leaves the menu untouched.
    int index = getNavigationIndex();
    switch(index) {
      case 7:
        relativePath = getPreferences(Context.MODE_PRIVATE).getString("fullDir", "");
        menu.findItem(IdRes.SELECT_FOLDER).setVisible(!relativePath.isEmpty());
        menu.findItem(IdRes.NEW_FOLDER).setVisible(!relativePath.isEmpty());
        menu.findItem(IdRes.NAV_FOLDER).setChecked(true);
        break;
      case 5:
        menu.findItem(IdRes.SELECT_FOLDER).setVisible(false);
        menu.findItem(IdRes.NEW_FOLDER).setVisible(false);
        menu.findItem(IdRes.NAV_ALL).setChecked(true);
        break;
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Used both for building the mode-5 folder list and for the adapter.
   */
  protected abstract TimeZone getTimeZone();
  /**
   * Called by NewFolderDialog with the parent URI (null outside mode 7) and a name that is never
   * empty.
   */
  protected abstract void onFolderCreated(Uri parentUri, String name);

  @Override
  public void onRestart() {
    super.onRestart();
    // Before the service is ready there is no logger, and onServiceReady does the first load
    // instead.
    if(getActivityLogger() != null)
      refreshFolders(false);
  }
}
