package app.cursors;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.cursor.RowCursor;
import app.store2.BinaryLists;
import app.util.misc.ByteArrayWrapper;
import cursor.MediaCursor;

/**
 * A cursor over rows of the store's folders table: folder_uri (UTF-8 bytes), folder_name, and the
 * lists parent_folders, sub_folders and files (an int count, then each URI with a short length
 * and its UTF-8 bytes). Absent columns and NULL read as null.
 */
public class FolderCursor extends CursorWrapper implements RowCursor {

    public FolderCursor(Cursor cursor) {
        super(cursor);
    }

    private byte[] blob(String name) {
        int index = getColumnIndex(name);
        return index < 0 || isNull(index) ? null : getBlob(index);
    }

    private static List<ByteArrayWrapper> toBlobs(List<String> uris) {
        if (uris == null)
            return null;
        List<ByteArrayWrapper> blobs = new ArrayList<>(uris.size());
        for (String uri : uris)
            blobs.add(new ByteArrayWrapper(uri.getBytes(StandardCharsets.UTF_8)));
        return blobs;
    }

    private List<String> strings(String name) {
        byte[] bytes = blob(name);
        return bytes == null ? null : BinaryLists.decodeStrings(bytes);
    }

    public String getName() {
        int index = getColumnIndex("folder_name");
        return index < 0 || isNull(index) ? null : getString(index);
    }

    @Override
    public String getUri() {
        return getName();
    }

    public List<String> getParentFolders() {
        return strings("parent_folders");
    }

    public List<ByteArrayWrapper> getParentBlobs() {
        return toBlobs(getParentFolders());
    }

    @Override
    public List<ByteArrayWrapper> getBlobs() {
        return getParentBlobs();
    }

    public List<ByteArrayWrapper> getSubFolders() {
        return toBlobs(strings("sub_folders"));
    }

    public List<ByteArrayWrapper> getFiles() {
        return toBlobs(strings("files"));
    }

    /** The store writes an empty list as NULL, so a value means at least one entry. */
    public boolean hasFiles() {
        return blob("files") != null;
    }

    public boolean hasSubFolders() {
        return blob("sub_folders") != null;
    }

    /**
     * The lists as stored before version 13: serialized Java sets of URI strings.
     */
    public Set<String> getLegacyParents() {
        return MediaCursor.readLegacyStrings(blob("parent_folders"));
    }

    public Set<String> getLegacySubFolders() {
        return MediaCursor.readLegacyStrings(blob("sub_folders"));
    }

    public Set<String> getLegacyFiles() {
        return MediaCursor.readLegacyStrings(blob("files"));
    }
}
