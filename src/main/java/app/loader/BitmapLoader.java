package app.loader;

import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import cursor.MediaCursor;
import folder.FolderItem;
import media.MediaObject;

/**
 * The object store as the screens see it: folder lists, object queries, names and the previews
 * of objects and folders. ObjectStore implements it.
 */
public interface BitmapLoader {

    /** The zone id stored for a day string, or null. */
    String getTimezone(String day);

    /** Every stored day string with its zone id. */
    Map<String, String> getTimezones();

    /** Day (14), week (15), month (16) or year (17) folders over all objects. */
    List<FolderItem> buildItemsFor(int type, boolean geotaggedOnly, TimeZone timeZone);

    MediaCursor queryObjectById(MediaObject object);

    /** The objects of a folder; the caller closes the cursor. */
    MediaCursor queryFor(FolderItem item, TimeZone timeZone);

    /** Loads the cover of a folder, or the preview of its cover object. */
    void loadPreview(FolderItem item, LoadCallback callback);

    /** Loads the preview of an object; a cached copy may be delivered first. */
    void loadPreviewAsync(MediaObject object, LoadCallback callback);

    /** A null place clears it. */
    void setPlaceName(MediaObject object, String place);

    /** A null country clears it. */
    void setCountry(MediaObject object, String country);

    /** Makes the next scan write every object again. */
    void clearRefreshTimes();
}
