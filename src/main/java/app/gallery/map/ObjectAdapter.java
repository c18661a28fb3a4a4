package app.gallery.map;

import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import app.bitmap.ImageProvider;
import app.db.ClusterDatabase;
import app.store2.ObjectStore;

import cursor.MediaCursor;

import media.MediaObject;

/**
 * The gallery's pages: one per row of the shared cursor, in the cursor's order. A photo's page is
 * drawn from its file (media type 1, so GalleryView decodes the URI at full resolution) with the
 * stored preview shown until then; a video's page is its preview. The cursor is taken through
 * the ClusterDatabase for each call, because the map's route layer reads it on other threads.
 */
public class ObjectAdapter implements ImageProvider {
    private final ClusterDatabase cursor;
    private final ObjectStore database;

    public ObjectAdapter(ClusterDatabase cursor, ObjectStore database) {
        this.cursor = cursor;
        this.database = database;
    }

    /**
     * The object of the page, or null when the position is outside the cursor.
     */
    public MediaObject getItem(int i) {
        MediaCursor rows = cursor.acquireCursor();
        try {
            if (rows == null || rows.isClosed() || !rows.moveToPosition(i)) {
                return null;
            }
            return rows.getObject();
        } finally {
            cursor.releaseCursor();
        }
    }

    /**
     * The stored preview, or null until the store has made one (it starts making it).
     */
    @Override
    public Bitmap loadBitmap(int i) {
        MediaObject object = getItem(i);
        if (object == null) {
            return null;
        }
        return database.getPreview(object);
    }

    /**
     * The file's URI, read from the row, or from the store when the folder's query left the
     * column out.
     */
    @Override
    public Uri getUri(int i) {
        byte[] data;
        MediaObject object;
        MediaCursor rows = cursor.acquireCursor();
        try {
            if (rows == null || rows.isClosed() || !rows.moveToPosition(i)) {
                return null;
            }
            data = rows.getData();
            object = rows.hasData() ? null : rows.getObject();
        } finally {
            cursor.releaseCursor();
        }
        if (object != null) {
            MediaCursor row = database.queryObjectData(object);
            if (row.moveToFirst()) {
                data = row.getData();
            }
            row.close();
        }
        return data == null ? null : Uri.parse(new String(data));
    }

    /**
     * MediaStore's media types: 1 for a photo (object type 3), 3 for a video (object type 5), null
     * for anything else.
     */
    @Override
    public Integer getMediaType(int i) {
        MediaCursor rows = cursor.acquireCursor();
        try {
            if (rows == null || rows.isClosed() || !rows.moveToPosition(i)) {
                return null;
            }
            Short type = rows.getObjectType();
            if (type == null) {
                return null;
            }
            switch (type) {
                case 3:
                    return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
                case 5:
                    return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                default:
                    return null;
            }
        } finally {
            cursor.releaseCursor();
        }
    }

    @Override
    public int getCount() {
        MediaCursor rows = cursor.acquireCursor();
        try {
            return rows == null || rows.isClosed() ? 0 : rows.getCount();
        } finally {
            cursor.releaseCursor();
        }
    }
}
