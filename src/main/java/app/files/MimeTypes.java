package app.files;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * MIME types from file name extensions, through the platform's table.
 */
public class MimeTypes {

    /**
     * The extension may be given in any case and with or without its dot. Returns null for an
     * empty or unknown extension.
     */
    public static String fromExtension(String extension) {
        if (extension == null)
            return null;
        if (extension.startsWith("."))
            extension = extension.substring(1);
        if (extension.isEmpty())
            return null;
        return MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
    }

    /**
     * Lower case, without parameters such as "; charset=...". Null or blank gives null.
     */
    public static String normalize(String mimeType) {
        if (mimeType == null)
            return null;
        int i = mimeType.indexOf(';');
        if (i != -1)
            mimeType = mimeType.substring(0, i);
        mimeType = mimeType.trim().toLowerCase(Locale.ROOT);
        return mimeType.isEmpty() ? null : mimeType;
    }
}
