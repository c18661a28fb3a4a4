package folder;

import java.util.List;

import app.nodes.Account;
import app.objects.ObjectRef;
import media.MediaObject;

/**
 * One entry of a folder list: a group of objects with a type, the filter that selects its objects
 * in the store, a name, two counts and a cover object.
 * <p>
 * Type codes and their filters: 0 all (none), 1 source folder (folder URI string), 2 place and 3
 * country (SQL condition), 5 object list (the objects), 6 account and refs (the Account), 7 last
 * N ms (decimal string), 8 group friends, 9 co objects not in a group, 10 group photos, 11 by
 * description type (decimal string), 12 friends of friends, 13 account photos (account string),
 * 14 day (DayFilter), 15 week, 16 month, 17 year (Date of the start), 18 circle area
 * (CenterFilter), 19 browse folder (URI string), 20 user period (PhotoFilter).
 */
public interface FolderItem {

    int getType();

    Object getFilter();

    String getName();

    /**
     * The name as shown in a heading: the name, followed by the subtitle when one was set.
     */
    String getTitle();

    void setSubtitle(String subtitle);

    /** The number of objects counted in the folder. */
    int getCount();

    /** The number of those objects that have a location. */
    int getGeoCount();

    /** The object whose preview stands for the folder, or null. */
    MediaObject getCover();

    /** The objects added to the folder, in the order added; type 5 folders are defined by them. */
    List<MediaObject> getObjects();

    /** For type 6: the account of the listed objects. */
    Account getAccount();

    /** For type 6: the ids of the listed objects within the account. */
    List<ObjectRef> getObjectRefs();

    /**
     * Marks a day folder whose day string also occurs as a day of another time zone.
     */
    void setDuplicate(boolean duplicate);

    boolean isDuplicate();

    /** Other lists name the counts, objects and cover by these names. */
    default int getPhotoCount() {
        return getCount();
    }

    default int getMediaCount() {
        return getCount();
    }

    default int getGeoPhotoCount() {
        return getGeoCount();
    }

    default int getLocationCount() {
        return getGeoCount();
    }

    /**
     * The browser list shows count minus this as the objects still to fetch. The folder keeps only
     * the located count beside the total, so this is the geo count.
     */
    default int getDownloadedCount() {
        return getGeoCount();
    }

    default List<MediaObject> getMediaObjects() {
        return getObjects();
    }

    default MediaObject getMediaObject() {
        return getCover();
    }
}
