/*
 * Builds and handles the popup menu for one folder list entry, and opens the grid, map, gallery,
 * collage, diary and other screens for it. showItemMenu inflates one of two menus and hides the
 * entries that don't fit the item's type or counts. Its click listener then casts the item, or the
 * item's filter, to whatever each action needs. The launch helpers share one rule: if the current
 * activity was started with ACTION_GET_CONTENT, the target gets the same action and is started for
 * result with code 20484; otherwise it is simply started. One shared, stateless instance serves as
 * the ItemActionListener.
 */
package eu.brisario.photomap;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import app.browser.ItemActionListener;

import dates.DayFilter;

import eu.brisario.photomap.ar.PhotoCompassActivity;
import eu.brisario.photomap.diary.DayActivity;
import eu.brisario.photomap.pro.R;

import app.filter.PhotoFilter;
import app.time.TimeRange;

import app.filelist.ObjectFolder;

import geo.GeoPoint;

import folder.FolderItem;

import java.util.TimeZone;

import app.drives.PathEditDialog;

import rename.RenameFolderDialog;

import app.backup.TimeZoneDialogFragment;

public class FolderActions implements ItemActionListener {

    /**
     * The private constructor keeps this the only instance; it holds no fields, so every activity
     * can share it.
     */
    static final FolderActions instance = new FolderActions();


    private FolderActions() {
    }

    @Override
    public void showItemMenu(Activity activity, FolderItem item, boolean showMapItem, TimeZone defaultTimeZone, View parent) {
        // The popup is anchored to the tapped row's view, so it opens next to that row.
        PopupMenu popup = new PopupMenu(activity, parent);
        Menu menu = popup.getMenu();
        // Directory entries get their own, smaller menu
        if (item.getType() == 19) {
            popup.getMenuInflater().inflate(R.menu.popup_dir, menu);
            String path = (String) item.getFilter();
            if (!path.startsWith(ContentResolver.SCHEME_FILE))
                menu.findItem(R.id.menu_ignore_directory).setVisible(false);
            // Rename needs both a display name and a non-empty path URI to pass to
            // RenameFolderDialog.
            if (item.getName().isEmpty() || ((String) item.getFilter()).isEmpty())
                menu.findItem(R.id.menu_rename).setVisible(false);

            // Returning true marks the click as handled; ids not listed fall through to false.
            popup.setOnMenuItemClickListener(menuItem -> {
                switch (menuItem.getItemId()) {
                    case R.id.menu_rename: {
                        Uri uri = Uri.parse((String) item.getFilter());
                        RenameFolderDialog.newInstance(uri).show(activity.getFragmentManager(), "Rename Folder Dialog");
                        return true;
                    }
                    case R.id.menu_ignore_directory: {
                        Uri uri = Uri.parse((String) item.getFilter());
                        DialogFragment fragment = PathEditDialog.newInstance(uri.getPath(), 3);
                        fragment.setCancelable(false);
                        fragment.show(activity.getFragmentManager(), "IgnoreDirDialog");
                        return true;
                    }
                }
                return false;
            });
        } else {
            popup.getMenuInflater().inflate(R.menu.popup_folder, menu);
            if (!showMapItem) {
                menu.findItem(R.id.menu_map).setVisible(false);
            }
            // AR needs at least one item with a location. With no media, the four entries that
            // show media are hidden.
            if (item.getLocationCount() == 0)
                menu.findItem(R.id.menu_ar).setVisible(false);
            if (item.getMediaCount() == 0) {
                menu.findItem(R.id.menu_collage).setVisible(false);
                menu.findItem(R.id.menu_gallery).setVisible(false);
                menu.findItem(R.id.menu_slideshow).setVisible(false);
                menu.findItem(R.id.menu_tiles).setVisible(false);
            }
            // Type 1 follows the same file-scheme rule as directories, but rename needs only a
            // name. Every other type loses both entries.
            if (item.getType() == 1) {
                String path = (String) item.getFilter();
                if (!path.startsWith(ContentResolver.SCHEME_FILE))
                    menu.findItem(R.id.menu_ignore_directory).setVisible(false);
                if (item.getName().isEmpty())
                    menu.findItem(R.id.menu_rename).setVisible(false);
            } else {
                menu.findItem(R.id.menu_ignore_directory).setVisible(false);
                menu.findItem(R.id.menu_rename).setVisible(false);
            }
            // Diary is offered only for type 14, because its click case casts the filter to
            // DayFilter.
            if (item.getType() != 14)
                menu.findItem(R.id.menu_diary).setVisible(false);

            // Only types 14 and 20 keep this entry, and those are the only types
            // showTimeZoneDialog handles; for any other type it does nothing.
            if (item.getType() != 14 && item.getType() != 20)
                menu.findItem(R.id.menu_set_time_zone).setVisible(false);

            // Only these item types can get a preview image, and only if they contain media
            switch (item.getType()) {
                case 2:
                case 3:
                case 14:
                case 15:
                case 16:
                case 17:
                case 20:
                    if (item.getMediaCount() == 0)
                        menu.findItem(R.id.menu_set_preview).setVisible(false);
                    break;
                default:
                    menu.findItem(R.id.menu_set_preview).setVisible(false);
                    break;
            }

            // The ObjectFolder casts below assume that every non-directory item is an
            // ObjectFolder; a different FolderItem type would throw ClassCastException when
            // clicked.
            popup.setOnMenuItemClickListener(menuItem -> {
                switch (menuItem.getItemId()) {
                    case R.id.menu_tiles: {
                        openPhotoGrid(activity, (ObjectFolder) item);
                        return true;
                    }
                    case R.id.menu_ar: {
                        launchActivity(activity, (ObjectFolder) item, PhotoCompassActivity.class);
                        return true;
                    }
                    case R.id.menu_map:
                        openPhotoMap(activity, (ObjectFolder) item);
                        return true;
                    case R.id.menu_collage: {
                        Intent intent = new Intent(activity, CollageActivity.class);
                        // Unlike gallery and slideshow, the collage launch does not forward
                        // ACTION_GET_CONTENT.
                        intent.putExtra("objectFolder", ((ObjectFolder) item).getFolder());
                        activity.startActivity(intent);
                        return true;
                    }
                    case R.id.menu_set_time_zone: {
                        showTimeZoneDialog(activity, item);
                        return true;
                    }
                    case R.id.menu_slideshow: {
                        Intent intent = new Intent(activity, MediaGalleryActivity.class);
                        intent.putExtra("objectFolder", ((ObjectFolder) item).getFolder());
                        intent.putExtra("slideshow", true);
                        intent.putExtra("sortMode", 1);
                        // When the app was opened to pick content, the action is forwarded and the
                        // result comes back under request code 20484, so the pick can reach the
                        // original caller.
                        if (Intent.ACTION_GET_CONTENT.equals(activity.getIntent().getAction())) {
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            activity.startActivityForResult(intent, 20484);
                        } else
                            activity.startActivity(intent);
                        return true;
                    }
                    case R.id.menu_gallery: {
                        Intent intent = new Intent(activity, MediaGalleryActivity.class);
                        intent.putExtra("objectFolder", ((ObjectFolder) item).getFolder());
                        intent.putExtra("sortMode", 1);
                        if (Intent.ACTION_GET_CONTENT.equals(activity.getIntent().getAction())) {
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            activity.startActivityForResult(intent, 20484);
                        } else
                            activity.startActivity(intent);
                        return true;
                    }
                    case R.id.menu_diary: {
                        Intent intent = new Intent(activity, DayActivity.class);
                        intent.putExtra("day", ((DayFilter) item.getFilter()).getDay());
                        // The diary is always started for result with code 31824, whatever action
                        // started this activity.
                        activity.startActivityForResult(intent, 31824);
                        return true;
                    }
                    case R.id.menu_set_preview: {
                        Intent intent = new Intent(activity, PhotoGridActivity.class);
                        intent.putExtra("objectFolder", ((ObjectFolder) item).getFolder());
                        intent.putExtra("viewMode", 1);
                        // The custom action together with viewMode 1 asks the grid for a pick, and
                        // request code 20585 lets the result handler tell a chosen preview apart
                        // from the other results.
                        intent.setAction("Pick Preview");
                        activity.startActivityForResult(intent, 20585);
                        return true;
                    }
                    case R.id.menu_rename: {
                        Uri uri = Uri.parse((String) item.getFilter());
                        RenameFolderDialog.newInstance(uri).show(activity.getFragmentManager(), "Rename Folder Dialog");
                        return true;
                    }
                    case R.id.menu_ignore_directory: {
                        Uri uri = Uri.parse((String) item.getFilter());
                        DialogFragment fragment = PathEditDialog.newInstance(uri.getPath(), 3);
                        fragment.setCancelable(false);
                        fragment.show(activity.getFragmentManager(), "IgnoreDirDialog");
                        return true;
                    }
                }
                return false;
            });
        }

        // The popup is shown only after its click listener is attached, so every click reaches one
        // of the two handlers.
        popup.show();


    }

    @Override
    public void openItem(Activity activity, FolderItem item) {
        // A folder that has media opens in the grid; an empty one, e.g. getMediaCount() == 0,
        // opens on the map instead.
        if (item.getMediaCount() > 0)
            openPhotoGrid(activity, (ObjectFolder) item);
        else
            openPhotoMap(activity, (ObjectFolder) item);
    }

    /**
     * Type 14 passes its DayFilter's zone and day, and type 20 passes its PhotoFilter's zone and
     * time range. Any other type shows nothing. The dialog cannot be cancelled, so it closes only
     * through its own buttons.
     */
    public static void showTimeZoneDialog(Activity activity, FolderItem item) {
        switch (item.getType()) {
            case 14: {
                DayFilter filter = (DayFilter) item.getFilter();
                DialogFragment fragment = TimeZoneDialogFragment.newInstance(filter.getTimeZone(), filter.getDay());
                fragment.setCancelable(false);
                fragment.show(activity.getFragmentManager(), "TimeZone Dialog");
                break;
            }
            case 20: {
                PhotoFilter filter = (PhotoFilter) item.getFilter();
                TimeRange range = filter.getTimeRange();
                DialogFragment fragment = TimeZoneDialogFragment.newInstance(filter.getTimeZone(), range);
                fragment.setCancelable(false);
                fragment.show(activity.getFragmentManager(), "TimeZone Dialog");
                break;
            }
        }
    }

    /**
     * Shared by openPhotoGrid, openPhotoMap and the AR entry, so all three follow the same
     * ACTION_GET_CONTENT forwarding rule.
     */
    private static void launchActivity(Activity activity, ObjectFolder folder, Class<? extends Activity> cls) {
        Intent intent = new Intent(activity, cls);
        intent.putExtra("objectFolder", folder.getFolder());
        if (Intent.ACTION_GET_CONTENT.equals(activity.getIntent().getAction())) {
            intent.setAction(Intent.ACTION_GET_CONTENT);
            activity.startActivityForResult(intent, 20484);
        } else
            activity.startActivity(intent);
    }

    public static void openPhotoGrid(Activity activity, ObjectFolder folder) {
        launchActivity(activity, folder, PhotoGridActivity.class);
    }

    public static void openPhotoMap(Activity activity, ObjectFolder folder) {
        launchActivity(activity, folder, PhotoMapActivity.class);
    }

    /**
     * Works like launchActivity but adds a "center" extra. This putExtra call compiles only
     * because GeoPoint is Parcelable or Serializable.
     */
    public static void openMapCentered(Activity activity, ObjectFolder folder, GeoPoint center) {
        Intent intent = new Intent(activity, PhotoMapActivity.class);
        intent.putExtra("objectFolder", folder.getFolder());
        intent.putExtra("center", center);
        if (Intent.ACTION_GET_CONTENT.equals(activity.getIntent().getAction())) {
            intent.setAction(Intent.ACTION_GET_CONTENT);
            activity.startActivityForResult(intent, 20484);
        } else
            activity.startActivity(intent);
    }
}
