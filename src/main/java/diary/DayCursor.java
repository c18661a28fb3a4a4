/*
 * Wraps a database cursor and reads the day, modified_time and text columns of its current row,
 * looking up each column index by name on every call.
 */
package diary;

import android.database.Cursor;
import android.database.CursorWrapper;

public class DayCursor extends CursorWrapper {
    protected final Cursor cursor;

    public DayCursor(Cursor cursor) {
        super(cursor);
        this.cursor = cursor;
    }

    public String getDay() {
        return cursor.getString(cursor.getColumnIndex("day"));
    }

    public long getModifiedTime() {
        return cursor.getLong(cursor.getColumnIndex("modified_time"));
    }

    public String getText() {
        return cursor.getString(cursor.getColumnIndex("text"));
    }
}
