package app.files;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of one SAF folder, collected from a provider query. The tree URI ends in the
 * "document" segment, so a document id appended to it gives the document URI under that tree.
 */
public class DirectoryListing {
    private final Uri treeUri;
    private final List<FileInfo2> children = new ArrayList<>();

    public DirectoryListing(Uri treeUri) {
        this.treeUri = treeUri;
    }

    /**
     * The last-modified time is what the scanner reads as the entry's timestamp.
     */
    public void add(String documentId, String mimeType, long lastModified, String name) {
        Uri uri = treeUri.buildUpon()
                .appendEncodedPath(FtpNames.encode(documentId))
                .build();
        children.add(new FileInfo2(uri, mimeType, lastModified, name));
    }

    public List<FileInfo2> getChildren() {
        return children;
    }
}
