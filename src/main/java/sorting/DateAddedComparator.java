package sorting;

import java.math.BigInteger;

import app.objects.ObjectRef;
import cursor.MediaCursor;

/**
 * Orders rows by when the store added them. The store issues object ids from a counter, so the
 * id, read as an unsigned number, grows with each object added; oldest first when ascending.
 */
public class DateAddedComparator extends RowComparator<BigInteger> {

    public DateAddedComparator(boolean ascending) {
        super(ascending);
    }

    @Override
    protected BigInteger keyOf(MediaCursor row) {
        ObjectRef objectRef = row.getObjectRef();
        return objectRef == null ? null : new BigInteger(1, objectRef.getBytes());
    }
}
