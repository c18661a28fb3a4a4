package sorting;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cursor.MediaCursor;
import media.MediaObject;

/**
 * A MediaCursor whose rows can be put in another order than the query's, or narrowed to some of
 * them. Positions are in that order; the wrapped cursor is moved to the matching query row.
 */
public class ObjectCursor extends MediaCursor {
    private int[] order;
    private int position = -1;

    public ObjectCursor(Cursor cursor) {
        super(cursor);
        position = cursor.getPosition();
    }

    /**
     * Sorts the rows by the comparator's key, reading each row's key once. Rows with equal keys
     * keep their relative order. The cursor is left before the first row.
     */
    public <K extends Comparable<? super K>> void sort(final RowComparator<K> comparator) {
        Cursor rows = getWrappedCursor();
        int count = getCount();
        final List<K> keys = new ArrayList<>(count);
        List<Integer> indices = new ArrayList<>(count);
        MediaCursor row = new MediaCursor(rows);
        for (int i = 0; i < count; i++) {
            rows.moveToPosition(rowAt(i));
            keys.add(comparator.keyOf(row));
            indices.add(i);
        }
        Collections.sort(indices, (a, b) -> comparator.compare(keys.get(a), keys.get(b)));
        int[] sorted = new int[count];
        for (int i = 0; i < count; i++)
            sorted[i] = rowAt(indices.get(i));
        setRows(sorted);
    }

    /**
     * Shows only the given rows of the query, in the given order (positions in the query result).
     * The cursor is left before the first row.
     */
    protected void setRows(int[] rows) {
        order = rows;
        moveToPosition(-1);
    }

    private int rowAt(int position) {
        return order == null ? position : order[position];
    }

    @Override
    public int getCount() {
        return order == null ? super.getCount() : order.length;
    }

    /**
     * Moves to the first row of the object. When there is none the cursor ends after the last
     * row and false is returned.
     */
    public boolean moveToObject(MediaObject object) {
        moveToPosition(-1);
        while (moveToNext()) {
            if (object.equals(getObject()))
                return true;
        }
        return false;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public boolean moveToPosition(int newPosition) {
        int count = getCount();
        if (newPosition < 0) {
            position = -1;
            getWrappedCursor().moveToPosition(-1);
            return false;
        }
        if (newPosition >= count) {
            position = count;
            getWrappedCursor().moveToPosition(getWrappedCursor().getCount());
            return false;
        }
        position = newPosition;
        return getWrappedCursor().moveToPosition(rowAt(newPosition));
    }

    @Override
    public boolean move(int offset) {
        return moveToPosition(position + offset);
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return moveToPosition(getCount() - 1);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(position + 1);
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(position - 1);
    }

    @Override
    public boolean isFirst() {
        return position == 0 && getCount() > 0;
    }

    @Override
    public boolean isLast() {
        int count = getCount();
        return count > 0 && position == count - 1;
    }

    @Override
    public boolean isBeforeFirst() {
        return getCount() == 0 || position == -1;
    }

    @Override
    public boolean isAfterLast() {
        return getCount() == 0 || position == getCount();
    }
}
