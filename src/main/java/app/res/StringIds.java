/*
 * Copies R.string ids into constants; some names differ from their resources, and two names share
 * one.
 */
package app.res;

import eu.brisario.photomap.pro.R;

/**
 * String ids used by the object store, the browsers and the map screen.
 */
public final class StringIds {
    public static final int all_objects = R.string.all_objects;
    /**
     * Same resource as all_objects, so both names always yield the same text.
     */
    public static final int allItems = R.string.all_objects;
    public static final int object_single = R.string.part_object;
    public static final int object_plural = R.string.part_objects;
    public static final int videos = R.string.videos;
    public static final int unknownLocation = R.string.unknown_location;
    public static final int fallbackName = R.string.unknown_name;
    public static final int noDate = R.string.message_no_date;
    public static final int noDetails = R.string.message_no_details;

    /**
     * Private so the holder is never instantiated.
     */
    private StringIds() {
    }
}
