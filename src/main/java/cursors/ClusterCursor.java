package cursors;

import android.database.Cursor;

import app.range.IndexRange;
import cursor.MediaCursor;

/**
 * A MediaCursor over located objects ordered by longitude (the store's queryObjectsFor with
 * orderByLongitude), so the rows inside a longitude band can be found by binary search.
 */
public class ClusterCursor extends MediaCursor {

    public ClusterCursor(Cursor cursor) {
        super(cursor);
    }

    /**
     * The positions of the rows with a longitude from west to east. When west is greater than east
     * the band crosses the antimeridian and the range wraps (start past end). Null when no row
     * lies in the band. Leaves the cursor position changed.
     */
    public IndexRange getLongitudeRange(double west, double east) {
        int count = getCount();
        int column = getColumnIndex("longitude");
        if (count == 0 || column < 0)
            return null;
        // first: the first row at or east of west; last: the last row at or west of east.
        int first = firstAtLeast(column, count, west);
        int last = firstAbove(column, count, east) - 1;
        if (west <= east) {
            return first <= last ? new IndexRange(first, last) : null;
        }
        boolean hasTail = first < count;
        boolean hasHead = last >= 0;
        if (hasTail && hasHead)
            return new IndexRange(first, last);
        if (hasTail)
            return new IndexRange(first, count - 1);
        if (hasHead)
            return new IndexRange(0, last);
        return null;
    }

    /** Rows without a longitude sort first in SQLite and count as below every value. */
    private double longitudeAt(int column, int position) {
        moveToPosition(position);
        return isNull(column) ? Double.NEGATIVE_INFINITY : getDouble(column);
    }

    private int firstAtLeast(int column, int count, double value) {
        int low = 0, high = count;
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (longitudeAt(column, middle) < value)
                low = middle + 1;
            else
                high = middle;
        }
        return low;
    }

    private int firstAbove(int column, int count, double value) {
        int low = 0, high = count;
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (longitudeAt(column, middle) <= value)
                low = middle + 1;
            else
                high = middle;
        }
        return low;
    }
}
