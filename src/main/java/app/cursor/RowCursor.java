package app.cursor;

import java.util.List;

import app.util.misc.ByteArrayWrapper;

/**
 * A folder row as the URI resolver reads it: the display name and the parent links.
 */
public interface RowCursor {

    boolean moveToFirst();

    /** The display name of the folder. */
    String getUri();

    /** The URIs of the parent folders, as UTF-8 bytes. */
    List<ByteArrayWrapper> getBlobs();

    void close();
}
