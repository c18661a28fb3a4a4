package app.filters;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.cursors.FolderCursor;
import app.store2.ObjectStore;
import app.util.misc.ByteArrayWrapper;
import cursor.MediaCursor;

/**
 * Matches objects whose file the folder lists, for schemes whose folders are links rather than
 * paths (content, gdrive). The folder's file list is read from the store once, when the filter is
 * made. Needs the data column.
 */
public class LinkedFolderFilter implements ObjectFilter {
    private final Set<ByteArrayWrapper> files = new HashSet<>();

    public LinkedFolderFilter(ObjectStore store, String folderUri) {
        FolderCursor folder = store.queryByBlob(folderUri.getBytes(StandardCharsets.UTF_8));
        if (folder.moveToFirst()) {
            List<ByteArrayWrapper> list = folder.getFiles();
            if (list != null)
                files.addAll(list);
        }
        folder.close();
    }

    @Override
    public boolean matches(MediaCursor row) {
        byte[] data = row.getData();
        return data != null && files.contains(new ByteArrayWrapper(data));
    }
}
