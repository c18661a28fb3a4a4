package tripdata;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * A cursor over rows of the trips table: tfrom and tto (the range in epoch milliseconds), timezone
 * (a zone id, NULL for rows from version 1), title, sdescr, ldescr and modified_time.
 */
public class TripCursor extends CursorWrapper {

    public TripCursor(Cursor cursor) {
        super(cursor);
    }

    public long getFrom() {
        return getLong(getColumnIndexOrThrow("tfrom"));
    }

    public long getTo() {
        return getLong(getColumnIndexOrThrow("tto"));
    }

    /**
     * The zone id, or null when the row has none.
     */
    public String getTimeZone() {
        int index = getColumnIndexOrThrow("timezone");
        return isNull(index) ? null : getString(index);
    }

    public String getTitle() {
        return getString(getColumnIndexOrThrow("title"));
    }

    public String getShortDescription() {
        return getString(getColumnIndexOrThrow("sdescr"));
    }

    public String getLongDescription() {
        return getString(getColumnIndexOrThrow("ldescr"));
    }

    public long getModifiedTime() {
        return getLong(getColumnIndexOrThrow("modified_time"));
    }

    /** The trip screen names the columns' getters so. */
    public long getStartMillis() {
        return getFrom();
    }

    public long getEndMillis() {
        return getTo();
    }

    public String getTimeZoneId() {
        return getTimeZone();
    }

    public String getShortDescr() {
        return getShortDescription();
    }

    public String getLongDescr() {
        return getLongDescription();
    }
}
