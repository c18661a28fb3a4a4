package app.filters;

import cursor.MediaCursor;

/**
 * Matches objects whose file lies directly in the folder, for schemes whose URIs carry the path
 * (file, ftp, smb, dbx, onedrv). The folder URI ends with a slash, as the store builds it from
 * the file URI up to its last slash. Needs the data column.
 */
public class FolderPathFilter implements ObjectFilter {
    private final String folderUri;

    public FolderPathFilter(String folderUri) {
        this.folderUri = folderUri;
    }

    @Override
    public boolean matches(MediaCursor row) {
        byte[] data = row.getData();
        if (data == null)
            return false;
        String uri = new String(data);
        return uri.substring(0, uri.lastIndexOf('/') + 1).equals(folderUri);
    }
}
