package filter;

import android.database.Cursor;

import app.filters.ObjectFilter;
import cursor.MediaCursor;
import sorting.ObjectCursor;

/**
 * The rows of a query that pass a filter, in query order. The filter runs over every row once,
 * when the cursor is made.
 */
public class FilteredMediaCursor extends ObjectCursor {

    public FilteredMediaCursor(Cursor cursor, ObjectFilter filter) {
        super(cursor);
        MediaCursor row = new MediaCursor(cursor);
        int[] rows = new int[cursor.getCount()];
        int count = 0;
        for (int i = 0; i < rows.length; i++) {
            cursor.moveToPosition(i);
            if (filter.matches(row))
                rows[count++] = i;
        }
        int[] matching = new int[count];
        System.arraycopy(rows, 0, matching, 0, count);
        setRows(matching);
    }
}
