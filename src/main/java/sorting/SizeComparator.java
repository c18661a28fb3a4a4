package sorting;

import android.net.Uri;

import java.io.File;

import cursor.MediaCursor;

/**
 * Orders rows by file size, smallest first when ascending. The store keeps no size, so it is
 * read from the file for local (file:) URIs when the query selected the data column; other rows
 * have no key.
 */
public class SizeComparator extends RowComparator<Long> {

    public SizeComparator(boolean ascending) {
        super(ascending);
    }

    @Override
    protected Long keyOf(MediaCursor row) {
        byte[] data = row.getData();
        if (data == null)
            return null;
        Uri uri = Uri.parse(new String(data));
        if (!"file".equals(uri.getScheme()) || uri.getPath() == null)
            return null;
        File file = new File(uri.getPath());
        return file.isFile() ? file.length() : null;
    }
}
