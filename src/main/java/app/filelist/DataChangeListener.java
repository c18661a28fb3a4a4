package app.filelist;

import java.util.List;

import media.MediaObject;

/**
 * A list that can say which media objects a range of its rows shows, for example the rows that a
 * timeline selection covers.
 */
public interface DataChangeListener {

    /**
     * The objects of the rows start to end, both included, or null when a position is outside
     * the list.
     */
    List<MediaObject> getPhotosInRange(int start, int end);
}
