package mime;

import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * Tells the MIME type of a file from its name.
 */
public final class FileMimeLookup {

    private FileMimeLookup() {
    }

    /**
     * @param name a file name, path or URI; one ending in "/" is a directory
     * @return the MIME type, the document directory type for a directory, or null if the
     *         extension is missing or unknown
     */
    public static String lookup(String name) {
        if (name == null) {
            return null;
        }
        if (name.endsWith("/")) {
            return DocumentsContract.Document.MIME_TYPE_DIR;
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot < name.lastIndexOf('/') || dot == name.length() - 1) {
            return null;
        }
        String extension = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
