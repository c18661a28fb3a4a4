package app.files;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;

import app.util.FileUriHelper;

/**
 * Hands a local file to whichever app views its type.
 */
public class FileOpener {

    /**
     * Starts ACTION_VIEW on the file URI with the type from its extension, or any type when unknown.
     * When no app takes it, or the platform refuses the file URI, this is logged only.
     */
    public static void open(Context context, File file) {
        Uri uri = Uri.fromFile(file);
        String mimeType = MimeTypes.fromExtension(FileUriHelper.getExtension(uri.toString()));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType != null ? mimeType : "*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            // ActivityNotFoundException, or FileUriExposedException on API 24 and up when a file
            // URI leaves the app.
            Log.w("FileOpener", "Cannot open " + uri + ": " + e);
        }
    }
}
