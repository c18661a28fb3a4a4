package app.documents;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

/**
 * The modification time of a local file or a single SAF document, read once when the entry is
 * made. A missing file or document gives 0.
 */
public class DocumentEntry {
    private final long lastModified;

    private DocumentEntry(long lastModified) {
        this.lastModified = lastModified;
    }

    public static DocumentEntry ofFile(File file) {
        return new DocumentEntry(file.lastModified());
    }

    /**
     * Null when the platform has no document support for the URI.
     */
    public static DocumentEntry ofUri(Context context, Uri uri) {
        DocumentFile document = DocumentFile.fromSingleUri(context, uri);
        if (document == null)
            return null;
        return new DocumentEntry(document.lastModified());
    }

    public long getLastModified() {
        return lastModified;
    }
}
