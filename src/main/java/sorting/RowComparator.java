package sorting;

import java.util.Comparator;

import cursor.MediaCursor;

/**
 * An order of cursor rows by a key read from each row. ObjectCursor.sort reads every row's key
 * once and sorts the rows by it. Rows without a key go last in either direction; rows with equal
 * keys keep their query order.
 *
 * @param <K> the key type
 */
public abstract class RowComparator<K extends Comparable<? super K>> implements Comparator<K> {
    private final boolean ascending;

    protected RowComparator(boolean ascending) {
        this.ascending = ascending;
    }

    /**
     * The key of the cursor's current row, or null when the row has none.
     */
    protected abstract K keyOf(MediaCursor row);

    /**
     * Compares two keys in the chosen direction, with null after every key.
     */
    @Override
    public int compare(K a, K b) {
        if (a == null)
            return b == null ? 0 : 1;
        if (b == null)
            return -1;
        return ascending ? a.compareTo(b) : b.compareTo(a);
    }
}
